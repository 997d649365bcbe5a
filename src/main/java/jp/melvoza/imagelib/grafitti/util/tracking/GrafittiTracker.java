/*
 * Callback that receives a category string and a label string; each implementation decides what to
 * record.
 */
package jp.melvoza.imagelib.grafitti.util.tracking;

public interface GrafittiTracker {
    void onTrack(String category, String label);
}
