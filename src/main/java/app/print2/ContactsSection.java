/*
 * Prints contact cards through the PageBuilder passed to fillPage. Each card is a 40x40 image with
 * the name, followed by its detail groups. Each group that has items gets a heading, and each item
 * prints one text line per line of its value. The nested types form a plain tree of card, groups
 * and items that fillPage walks in list order.
 */
package app.print2;

import android.graphics.Bitmap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class ContactsSection extends PrintLayout {

    private final List<ContactCard> contacts;

    @Override
    public String getName() {
        return "contacts";
    }

    public ContactsSection(List<ContactCard> contacts) {
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        this.contacts = contacts;
    }

    @Override
    protected void fillPage(PageBuilder picturesDrawer) {
        Intrinsics.checkNotNullParameter(picturesDrawer, "picturesDrawer");

        for (ContactCard contact : this.contacts) {
            // Each card starts with an 18-unit gap, then the card image scaled into 40 by 40 next
            // to the name at size 18.
            picturesDrawer.skipSpace(18);
            picturesDrawer.addImageText(contact.getImage(), 40, 40, contact.getName(), 18, 0);

            for (ContactCard.ContactDetails contentSection : contact.getContents()) {
                // Groups with no items are skipped entirely, heading included, so empty categories
                // leave no trace on the page.
                if (!contentSection.getItems().isEmpty()) {
                    picturesDrawer.skipSpace(12);
                    picturesDrawer.addText(contentSection.getName(), 14, 0);

                    for (ContactCard.ContactDetails.ContactDetail item : contentSection.getItems()) {
                        picturesDrawer.skipSpace(6);
                        // Splits the value on "\n" with no limit, and copies the result to a
                        // mutable list so the first element can be replaced. An empty value still
                        // yields one empty string, so lines.get(0) always exists.
                        List lines = CollectionsKt.toMutableList(StringsKt.split(item.getValue(), new String[]{"\n"}, false, 0));
                        // Only the first line gets the type prefix. For example, type "Home" and
                        // value "12 Main St\nCity" print "Home: 12 Main St" and then "City".
                        if (item.getType().length() > 0) {
                            lines.set(0, item.getType() + ":\u00a0" + (String) lines.get(0));
                        }
                        for (Object line : lines) {
                            picturesDrawer.addText((String) line, 11, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * One contact as printed. name, image and contents are all null-checked, so a card must have a
     * Bitmap.
     */
    public static final class ContactCard {

        private final String name;

        private final Bitmap image;

        private final List<ContactDetails> contents;

        public ContactCard(String name, Bitmap image, List<ContactDetails> contents) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(image, "image");
            Intrinsics.checkNotNullParameter(contents, "contents");
            this.name = name;
            this.image = image;
            this.contents = contents;
        }

        public final List<ContactDetails> getContents() {
            return this.contents;
        }

        public final Bitmap getImage() {
            return this.image;
        }

        public final String getName() {
            return this.name;
        }

        /**
         * A named group of details, such as a category heading with its entries, printed in list
         * order.
         */
        public static final class ContactDetails {

            private final String name;

            private final List<ContactDetail> items;


            public ContactDetails(String name, List<ContactDetail> items) {
                Intrinsics.checkNotNullParameter(name, "name");
                Intrinsics.checkNotNullParameter(items, "items");
                this.name = name;
                this.items = items;
            }

            public final List<ContactDetail> getItems() {
                return this.items;
            }

            public final String getName() {
                return this.name;
            }

            /**
             * A single detail. value may span several lines, and an empty type means no "Type:"
             * prefix is printed.
             */
            public static final class ContactDetail {

                private final String value;

                private final String type;

                public ContactDetail(String value, String type) {
                    Intrinsics.checkNotNullParameter(value, "value");
                    Intrinsics.checkNotNullParameter(type, "type");
                    this.value = value;
                    this.type = type;
                }

                public final String getType() {
                    return this.type;
                }

                public final String getValue() {
                    return this.value;
                }
            }
        }
    }
}
