/*
 * Runnable that hands one captured string to one of four MainActivity text handlers, picked by
 * variant, so the call can run later on whatever thread it is given; the string always goes first
 * and the activity second.
 */
package com.sysano.app;

/** Runnable passing a captured String and the activity to a static {@code MainActivity} member
 *  chosen by {@code variant}. */
public final class MainActivityTask implements Runnable {
    public final int variant;
    public final String text;
    public final MainActivity activity;

    public MainActivityTask(int variant, com.sysano.app.MainActivity activity, String text) {
        this.variant = variant;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                com.sysano.app.MainActivity.postTextResult(text, activity);
                break;
            case 1:
                com.sysano.app.MainActivity.showTextNotice(text, activity);
                break;
            case 2:
                com.sysano.app.MainActivity.handleTextEvent(text, activity);
                break;
            // Variant 3 and any value outside 0 to 2 end up processing the text as a message.
            default:
                com.sysano.app.MainActivity.processTextMessage(text, activity);
                break;
        }
    }
}
