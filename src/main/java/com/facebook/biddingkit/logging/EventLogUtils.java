/*
 * Turns a Throwable's printed stack trace into one string, capped by default at 100 lines.
 * printStackTrace writes characters into LineProcessorWriter, which splits them into lines and
 * passes each to a LineProcessor chain. The chain is an optional LimitLineProcessor in front of a
 * CollectorLineProcessor, whose toString joins the kept lines. Any exception along the way yields
 * an empty string rather than being thrown.
 */
package com.facebook.biddingkit.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

class EventLogUtils {
    private static final int DEFAULT_MAX_STACKTRACE_LINES = 100;

    public static String throwableToString(Throwable e) {
        return throwableToString(e, DEFAULT_MAX_STACKTRACE_LINES);
    }

    /**
     * A negative maxLines means no cap, and zero gives an empty string. For example, with
     * maxLines 2 and a five-line trace, only the first two lines come back, each ending in '\n'.
     */
    public static String throwableToString(Throwable e, int maxLines) {
        if (e == null) {
            return "";
        }

        try {
            CollectorLineProcessor output = new CollectorLineProcessor();
            LineProcessor splitOutput;
            if (maxLines >= 0) {
                splitOutput = new LimitLineProcessor(output, maxLines);
            } else {
                splitOutput = output;
            }

            // Each line of the trace ends with a line separator, which LineProcessorWriter turns
            // into one process call on the chain.
            e.printStackTrace(new PrintWriter(new LineProcessorWriter(splitOutput)));
            splitOutput.flush();
            return output.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private interface LineProcessor {
        void process(String line);
        void flush();
    }

    /**
     * Holds every line it receives in arrival order; it is the end of the chain and the source of
     * the returned text.
     */
    private static class CollectorLineProcessor implements LineProcessor {
        final Collection<String> mOutput = new ArrayList<>();

        @Override
        public void process(String line) {
            mOutput.add(line);
        }

        @Override
        public void flush() {
        }

        @Override
        public String toString() {
            // Every line, including the last, gets a trailing '\n'. No lines give an empty string.
            StringBuilder sb = new StringBuilder();
            for (String line : mOutput) {
                sb.append(line);
                sb.append('\n');
            }

            return sb.toString();
        }
    }

    /**
     * Passes on only the first maxLines lines and drops the rest. A zero or negative count drops
     * everything.
     */
    private static class LimitLineProcessor implements LineProcessor {
        final LineProcessor mOutput;
        int mRemaining;

        LimitLineProcessor(LineProcessor output, int maxLines) {
            mOutput = output;
            mRemaining = maxLines;
        }

        @Override
        public void process(String line) {
            if (mRemaining > 0) {
                mOutput.process(line);
                mRemaining--;
            }
        }

        @Override
        public void flush() {
            mOutput.flush();
        }
    }

    /**
     * Buffers characters until a newline or a full 1024-char buffer, then hands the gathered text
     * to the LineProcessor as one line; the newline itself is never part of a line.
     */
    private static class LineProcessorWriter extends Writer {
        final LineProcessor mOutput;
        int mCurrentIdx;
        char[] mCurrentLine;

        LineProcessorWriter(LineProcessor output) {
            mOutput = output;
            mCurrentLine = new char[1024];
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) {
                if (cbuf[i] != '\n' && mCurrentIdx != mCurrentLine.length) {
                    mCurrentLine[mCurrentIdx++] = cbuf[i];
                } else {
                    flushCurrentLine();
                    if (cbuf[i] != '\n') {
                        mCurrentLine[mCurrentIdx++] = cbuf[i];
                    }
                }
            }
        }

        @Override
        public void flush() {
            // Skips the flush when nothing is buffered, so no empty trailing line is emitted.
            if (mCurrentIdx > 0) {
                flushCurrentLine();
            }
        }

        @Override
        public void close() {
            flush();
        }

        private void flushCurrentLine() {
            mOutput.process(new String(mCurrentLine, 0, mCurrentIdx));
            // Resets the buffer so the next characters start a new line; the char array is reused,
            // not reallocated.
            mCurrentIdx = 0;
        }
    }
}
