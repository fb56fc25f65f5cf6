package model;

/**
 * One part of a multimedia message: its text or its media, whichever it holds.
 */
public class Part {

    private final TextPart text;
    private final MediaPart media;

    public Part(TextPart text, MediaPart media) {
        this.text = text;
        this.media = media;
    }

    public boolean hasText() {
        return text != null;
    }

    public TextPart getText() {
        return text;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public MediaPart getMedia() {
        return media;
    }
}
