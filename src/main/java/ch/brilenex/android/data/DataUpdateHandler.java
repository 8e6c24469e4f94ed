/*
 * Dispatches each message to one of three callbacks by its what code: MESSAGE_START,
 * MESSAGE_FINISH or MESSAGE_ERROR. Any other code is ignored.
 */
package ch.brilenex.android.data;

import android.os.Handler;
import android.os.Message;

public abstract class DataUpdateHandler extends Handler {
    
    public static final int MESSAGE_START = 0;
    public static final int MESSAGE_FINISH = 1;
    public static final int MESSAGE_ERROR = 2;

    /**
     * The callbacks run on the thread whose Looper this handler is bound to.
     */
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case MESSAGE_START:
            onStartUpdate();
            break;
        case MESSAGE_FINISH:
            onFinishUpdate();
            break;
        case MESSAGE_ERROR:
            onUpdateError();
            break;
        }
    }
    
    public abstract void onStartUpdate();
    public abstract void onFinishUpdate();
    public abstract void onUpdateError();
    
}
