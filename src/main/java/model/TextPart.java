package model;

/**
 * The text of a message part; DRM protected text has no readable content.
 */
public class TextPart {

    private final String content;
    private final boolean drm;

    public TextPart(String content, boolean drm) {
        this.content = content;
        this.drm = drm;
    }

    public String getContent() {
        return content;
    }

    public boolean isDrm() {
        return drm;
    }
}
