/*
 * Feeds a tokenizer one character at a time from a Reader through a circular buffer, recording a
 * line and column for each buffered character. beginToken marks where a token starts, readChar
 * advances and calls fillBuff whenever it runs past the buffered input, and backup steps back so
 * that later readChar calls replay characters. fillBuff either wraps to index 0 or calls
 * expandBuff, which adds 2048 slots and moves the current token to index 0, so the token's
 * characters are never overwritten while it is being read. getImage, getSuffix and the position
 * getters read the token back, joining the pieces when it crosses the end of the buffer.
 */
package parser;

import java.io.IOException;
import java.io.Reader;

public class CharStream {
    /**
     * Index of the most recently read character; -1 before the first read.
     */
    public int bufferPos = -1;
    protected boolean prevCharWasCR = false;
    protected boolean prevCharWasLF = false;
    /**
     * One past the last slot filled from the reader; reading beyond it triggers fillBuff.
     */
    protected int availableChars = 0;
    /**
     * Number of characters stepped back over that readChar will replay before it reads new input.
     */
    protected int backupCount = 0;
    protected int tabSize = 8;
    protected Reader reader;
    protected int bufLine;
    /**
     * Starts one below the given column because updateLineColumn increments it before storing it.
     */
    protected int bufColumn;
    /**
     * Index of the current token's first character; -1 while beginToken is reading, which tells
     * fillBuff that no token needs to be kept.
     */
    int tokenStart;
    int bufSize;
    /**
     * Highest index fillBuff may read up to. It drops below bufSize after a wrap so that new input
     * stops short of a token that is still in the tail.
     */
    int expandLimit;
    protected char[] buffer;
    protected int[] bufLines;
    protected int[] bufColumns;

    public CharStream(Reader reader, int startLine, int startColumn, int bufferSize) {
        this.reader = reader;
        this.bufLine = startLine;
        this.bufColumn = startColumn - 1;
        this.bufSize = bufferSize;
        this.expandLimit = bufferSize;
        this.buffer = new char[bufferSize];
        this.bufLines = new int[bufferSize];
        this.bufColumns = new int[bufferSize];
    }

    public char beginToken() throws IOException {
        // Cleared before the read so that a refill triggered by this read can reuse the whole
        // buffer.
        this.tokenStart = -1;
        char c = this.readChar();
        this.tokenStart = this.bufferPos;
        return c;
    }

    /**
     * The new arrays are 2048 slots larger, and the token moves to index 0 so that it becomes
     * contiguous.
     */
    protected void expandBuff(boolean wrapAround) {
        int newBufSize = this.bufSize;
        char[] newBuffer = new char[newBufSize + 2048];
        int[] newBufLines = new int[newBufSize + 2048];
        int[] newBufColumns = new int[newBufSize + 2048];

        try {
            if (wrapAround) {
                // The current token wraps around the end of the circular buffer
                System.arraycopy(this.buffer, this.tokenStart, newBuffer, 0, this.bufSize - this.tokenStart);
                System.arraycopy(this.buffer, 0, newBuffer, this.bufSize - this.tokenStart, this.bufferPos);
                this.buffer = newBuffer;
                System.arraycopy(this.bufLines, this.tokenStart, newBufLines, 0, this.bufSize - this.tokenStart);
                System.arraycopy(this.bufLines, 0, newBufLines, this.bufSize - this.tokenStart, this.bufferPos);
                this.bufLines = newBufLines;
                System.arraycopy(this.bufColumns, this.tokenStart, newBufColumns, 0, this.bufSize - this.tokenStart);
                System.arraycopy(this.bufColumns, 0, newBufColumns, this.bufSize - this.tokenStart, this.bufferPos);
                this.bufColumns = newBufColumns;
                this.availableChars = this.bufferPos = this.bufferPos + (this.bufSize - this.tokenStart);
            } else {
                System.arraycopy(this.buffer, this.tokenStart, newBuffer, 0, newBufSize - this.tokenStart);
                this.buffer = newBuffer;
                System.arraycopy(this.bufLines, this.tokenStart, newBufLines, 0, this.bufSize - this.tokenStart);
                this.bufLines = newBufLines;
                System.arraycopy(this.bufColumns, this.tokenStart, newBufColumns, 0, this.bufSize - this.tokenStart);
                this.bufColumns = newBufColumns;
                // Without a wrap, every index shifts down by tokenStart, so bufferPos and
                // availableChars both become offsets from the start of the token.
                this.availableChars = this.bufferPos -= this.tokenStart;
            }
        } catch (Throwable ex) {
            // Any failure during copying is rethrown as an Error that keeps only the original
            // message.
            throw new Error(ex.getMessage());
        }

        // The read limit is raised to the new full size, so all of the added space can be filled.
        this.expandLimit = this.bufSize += 2048;
        this.tokenStart = 0;
    }

    protected void fillBuff() throws IOException {
        // Make room in the circular buffer before reading more input
        if (this.availableChars == this.expandLimit) {
            if (this.expandLimit == this.bufSize) {
                // The buffer has not wrapped yet. If more than 2048 slots lie before the token,
                // reading wraps to 0 and stops at tokenStart.
                if (this.tokenStart > 2048) {
                    this.availableChars = 0;
                    this.bufferPos = 0;
                    this.expandLimit = this.tokenStart;
                } else if (this.tokenStart < 0) {
                    this.availableChars = 0;
                    this.bufferPos = 0;
                } else {
                    // The token starts too close to index 0 for a wrap to free enough room, so the
                    // buffer grows instead.
                    this.expandBuff(false);
                }
            } else if (this.expandLimit > this.tokenStart) {
                // Reading has wrapped, and the token now starts below the limit, so the tail
                // beyond the limit is free again.
                this.expandLimit = this.bufSize;
            } else if (this.tokenStart - this.expandLimit < 2048) {
                // A wrapped token has less than 2048 free slots in front of it, so the buffer
                // grows and the token is unwrapped.
                this.expandBuff(true);
            } else {
                // More than 2048 slots are free below the token, so the limit moves up to the
                // token's start.
                this.expandLimit = this.tokenStart;
            }
        }

        try {
            int i;
            // Reads at most expandLimit - availableChars characters. End of input closes the
            // reader and is reported as an IOException.
            if ((i = this.reader.read(this.buffer, this.availableChars, this.expandLimit - this.availableChars)) == -1) {
                this.reader.close();
                throw new IOException();
            } else {
                this.availableChars += i;
            }
        } catch (IOException ex) {
            // Undoes the increment made in readChar, so bufferPos again points at the last valid
            // character; backup(0) turns -1 into bufSize - 1.
            --this.bufferPos;
            this.backup(0);
            if (this.tokenStart == -1) {
                // When the failure came from beginToken, the token start is still set, so the
                // position and image getters stay usable.
                this.tokenStart = this.bufferPos;
            }

            throw ex;
        }
    }

    public String getImage() {
        // Inclusive range tokenStart..bufferPos. When bufferPos is below tokenStart, the token
        // crosses the end of the buffer and its tail and head are joined.
        return this.bufferPos >= this.tokenStart ? new String(this.buffer, this.tokenStart, this.bufferPos - this.tokenStart + 1) : new String(this.buffer, this.tokenStart, this.bufSize - this.tokenStart) + new String(this.buffer, 0, this.bufferPos + 1);
    }

    /**
     * Returns the last len characters that end at bufferPos. For example, with bufferPos 2, len 5
     * and bufSize 4096, indices 4094..4095 are copied first and then 0..2.
     */
    public char[] getSuffix(int len) {
        char[] ret = new char[len];
        if (this.bufferPos + 1 >= len) {
            System.arraycopy(this.buffer, this.bufferPos - len + 1, ret, 0, len);
        } else {
            System.arraycopy(this.buffer, this.bufSize - (len - this.bufferPos - 1), ret, 0, len - this.bufferPos - 1);
            System.arraycopy(this.buffer, 0, ret, len - this.bufferPos - 1, this.bufferPos + 1);
        }

        return ret;
    }

    protected void updateLineColumn(char c) {
        ++this.bufColumn;
        // A line break takes effect on the character after it, so the newline itself keeps the
        // position of its own line.
        if (this.prevCharWasLF) {
            this.prevCharWasLF = false;
            this.bufColumn = 1;
            ++this.bufLine;
        } else if (this.prevCharWasCR) {
            this.prevCharWasCR = false;
            // A CR followed by LF counts as one break: the LF only sets the flag, and the next
            // character starts the new line.
            if (c == '\n') {
                this.prevCharWasLF = true;
            } else {
                this.bufColumn = 1;
                ++this.bufLine;
            }
        }

        switch(c) {
            case '\n':
                this.prevCharWasLF = true;
                break;
            case '\r':
                this.prevCharWasCR = true;
                break;
            case '\t':
                // Advance to the next tab stop
                --this.bufColumn;
                this.bufColumn += this.tabSize - this.bufColumn % this.tabSize;
        }

        // Positions are stored per buffer slot, so replayed characters and getBegin/getEnd look
        // them up without recounting.
        this.bufLines[this.bufferPos] = this.bufLine;
        this.bufColumns[this.bufferPos] = this.bufColumn;
    }

    /**
     * bufferPos moves back and wraps below 0; readChar later replays the same number of characters
     * in order.
     */
    public void backup(int amount) {
        this.backupCount += amount;
        if ((this.bufferPos -= amount) < 0) {
            this.bufferPos += this.bufSize;
        }

    }

    public char readChar() throws IOException {
        char c;
        if (this.backupCount > 0) {
            --this.backupCount;
            // Replayed characters skip updateLineColumn because their positions are already
            // stored.
            if (++this.bufferPos == this.bufSize) {
                this.bufferPos = 0;
            }

            c = this.buffer[this.bufferPos];
        } else {
            // Reading past the buffered input first refills the buffer, which may change bufferPos
            // through a wrap or a growth.
            if (++this.bufferPos >= this.availableChars) {
                this.fillBuff();
            }

            c = this.buffer[this.bufferPos];
            this.updateLineColumn(c);
        }

        return c;
    }

    public CharStream(Reader reader, int startLine, int startColumn) {
        // Uses a starting buffer of 4096 characters; expandBuff grows it when needed.
        this(reader, startLine, startColumn, 4096);
    }

    public int getBeginColumn() {
        // Valid after beginToken has set tokenStart; the getters below read the slot at bufferPos.
        return this.bufColumns[this.tokenStart];
    }

    public int getBeginLine() {
        return this.bufLines[this.tokenStart];
    }

    public int getEndColumn() {
        return this.bufColumns[this.bufferPos];
    }

    public int getEndLine() {
        return this.bufLines[this.bufferPos];
    }
}
