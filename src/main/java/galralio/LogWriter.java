package galralio;

import android.util.Log;

import java.io.Writer;

/**
 * A writer which emits everything written to it to ANDROID LOG via Log.d. lines
 * are flushed to the printer when a newline character is encountered.
 * 
 */
public class LogWriter extends Writer {

    private final String tag;

    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    /**
     * Each newline ends one Log.d line and is not itself logged. Empty lines are never emitted,
     * and text after the last newline waits for flush() or close().
     */
    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char ch = cbuf[off + i];
            if (ch == '\n') {
                flushBuffer();
            } else {
                buffer.append(ch);
            }
        }
    }

    private void flushBuffer() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

}
