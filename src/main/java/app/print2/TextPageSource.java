/*
 * Page layout named "text" that fills its page by passing the stored string to PageBuilder.addText
 * with the arguments 14 and 0.
 */
package app.print2;

import kotlin.jvm.internal.Intrinsics;

public final class TextPageSource extends PrintLayout {
    public TextPageSource(String text) {
        super();
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
    }

    private final String text;

    @Override public String getName() { return "text"; }

    @Override protected void fillPage(PageBuilder pageLayout) {
        Intrinsics.checkNotNullParameter(pageLayout, "picturesDrawer");
        pageLayout.addText(text, 14, 0);
    }
}
