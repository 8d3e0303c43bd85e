/*
 * A WebChromeClient that blocks page-driven UI. Requests for new windows are refused, JavaScript
 * alert, confirm and prompt calls are cancelled without showing a dialog, and every permission
 * request is denied.
 */
package app.core;

import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class NoPromptChromeClient extends WebChromeClient {
    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false tells the WebView that no new window was created.
        return false;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        jsResult.cancel();
        // Returning true marks the dialog as handled, so the WebView shows none. Cancelling
        // resolves the script call as dismissed.
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        jsResult.cancel();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        jsPromptResult.cancel();
        // A cancelled prompt returns null to the page's script.
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        permissionRequest.deny();
    }
}
