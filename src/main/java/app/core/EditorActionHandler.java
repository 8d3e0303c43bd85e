/*
 * Handles editor actions on a text field, with kind deciding how target is cast and used. Kind 0
 * treats target as LiveTvPanel and only hides the soft keyboard. Kind 1 treats target as
 * SearchActivity and searches for the field's current text on a search action or Enter.
 */
package app.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import online.bravoza.app.SearchActivity;

/**
 * Editor actions: hides the keyboard in the live TV panel, or starts a search.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind; // 0..1 selects behaviour
    public final Object target;      // kind 0 LiveTvPanel / kind 1 SearchActivity

    public EditorActionHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        Object delegate = target;
        switch (kind) {
            case 0: {
                // Every action is consumed, including Enter key events, so the field never handles
                // them itself.
                LiveTvPanel panel = (LiveTvPanel) delegate;
                ((InputMethodManager) panel.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            }
            default: {
                SearchActivity searchActivity = (SearchActivity) delegate;
                // event is null for soft-keyboard actions, hence the null check; an Enter key
                // event from a hardware keyboard also starts the search.
                boolean go = actionId == EditorInfo.IME_ACTION_SEARCH
                        || ((event != null)
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                // Returning false leaves every other action to the default handling.
                if (!go) return false;
                // The text is passed as it is, untrimmed and possibly empty.
                searchActivity.search(searchActivity.searchInput.getText().toString());
                return true;
            }
        }
    }
}
