/*
 * Handles a tap on an audio language entry in the player menu. Action 0 closes the menu and shows
 * an unavailable message taken from the entry's value. Any other action picks a track for the
 * entry's language code from languageOptions, preferring the current server and otherwise the
 * first playable one, then either switches server or selects the track in place. The menu is
 * rebuilt in every non-zero case, even when nothing was selected.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import storage.LibraryStore;
import online.bravoza.app.PlayerActivity;

public final class AudioTrackTask implements Runnable {
    public final PlayerActivity activity;
    public final Map.Entry entry;
    public final int action;

    public AudioTrackTask(PlayerActivity activity, Map.Entry entry, int action) {
        this.action = action;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                PlayerActivity activeActivity = activity;
                activeActivity.closePanel();
                // The message is element 1 of the first String[] in the entry's value list.
                activeActivity.showUnsupported(((String[]) ((List) entry.getValue()).get(0))[1]);
                break;
            default:
                PlayerActivity activityRef = activity;
                // The entry key is the language code; rows from languageOptions hold the language
                // at index 0 and the server index as a decimal string at index 3.
                String langCode = (String) entry.getKey();
                int currentIndex = activityRef.serverIndex;

                // Build all playable track options
                ArrayList trackOptions = activityRef.languageOptions();
                String[] selected = null;

                // Try to find exact track on current server
                for (int i = 0; i < trackOptions.size(); ++i) {
                    String[] track = (String[]) trackOptions.get(i);
                    if (
                            track[0].equals(langCode) &&
                                    Integer.parseInt(track[3]) == currentIndex
                    ) {
                        selected = track;
                    }
                }

                // If not found on current server, take the first playable one elsewhere
                if (selected == null) {
                    for (int i2 = 0; i2 < trackOptions.size(); ++i2) {
                        String[] otherTrack = (String[]) trackOptions.get(i2);
                        // Falls back to the first row whose server isUnsupported rejects; this pass
                        // stops at the first hit.
                        if (
                                otherTrack[0].equals(langCode) &&
                                        !activityRef.isUnsupported(
                                                (StreamInfo4) activityRef.servers.get(Integer.parseInt(otherTrack[3]))
                                        )
                        ) {
                            selected = otherTrack;
                            break;
                        }
                    }
                }

                // Apply selection if found anywhere
                if (selected != null) {
                    // audioPinned is set only when a track was found.
                    activityRef.audioPinned = true;
                    LibraryStore.putPref("p_alang", langCode);
                    int selectedIndex = Integer.parseInt(selected[3]);

                    // Another server needs a switch, with audioLanguage set to the language; on
                    // the same server the track is looked up by label and selected only if found.
                    if (selectedIndex != activityRef.serverIndex) {
                        activityRef.audioLanguage = langCode;
                        activityRef.switchServer(selectedIndex, true);
                    } else {
                        ItemData audioTrackInfo = activityRef.findAudioTrack(langCode);
                        if (audioTrackInfo != null) {
                            activityRef.selectAudioTrack(audioTrackInfo);
                        }
                    }
                }

                activityRef.renderPanel();
                break;
        }
    }
}
