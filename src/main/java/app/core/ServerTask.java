/*
 * Runs mesh work for the activity: mode 1 broadcasts the loaded record through the DhtNode
 * instance, every other mode runs a MeshCore round, and run returns that call's result.
 */
package app.core;

import online.bravoza.app.MasterActivity;

/** Background work for MasterActivity, chosen by mode; on completion the activity refreshes its status. */
public final class ServerTask implements ThrowingCallable, ErrorCallback {
    public final MasterActivity activity;
    public final int mode;

    public ServerTask(MasterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onError(Object error, Exception e) {
        // Any failure, whatever its type, only triggers a status refresh.
        activity.refreshStatus();
    }

    @Override
    public Object run() {
        MasterActivity masterActivity = activity;
        switch (mode) {
            case 0:
                return MeshCore.runRound(masterActivity, true);
            case 1:
                DhtNode node = DhtNode.getInstance(masterActivity);
                // A missing node gives -1 and no broadcast.
                return node == null ? -1 : node.broadcast(MeshCore.loadRecord(masterActivity), 60);
            default:
                return MeshCore.runRound(masterActivity, true);
        }
    }
}
