/*
 * Lays out message conversations as flowing print content. For each conversation it writes a
 * header, then for each message the sender, any image attachments that decode, the body text and a
 * sent date and time line, all through the PageBuilder that fillPage receives. Conversation and
 * Message2 are plain holders that fillPage reads in list order, so the printed order is the order
 * of the lists given to the constructor. The date and time formats and the decode options are
 * built once in the constructor and reused for every message.
 */
package app.print2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.torrofen.printhand.huawei.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.log.AnalyticsTracker;

public final class MessagesPrintContent extends PrintLayout {
  
  private final List<Conversation> conversations;
  private final ContentResolver contentResolver;
  private final BitmapFactory.Options decodeOptions;
  private final DateFormat dateFormat;
  private final DateFormat timeFormat;
  private final String sentFormat;
  
  public MessagesPrintContent(Context context, List<Conversation> conversations) {
    this.conversations = conversations;
    contentResolver = context.getContentResolver();
    // Built once and reused for every attachment decode in fillPage.
    decodeOptions = PaperOptions.helpers.createDecodeOptions();
    dateFormat = android.text.format.DateFormat.getDateFormat(context);
    timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    // The non-breaking space keeps the date and the time on the same line when text wraps.
    sentFormat = context.getString(R.string.sent__) + "\u00a0%s";
  }
  
  @Override protected void fillPage(PageBuilder picturesDrawer) {
    for (Conversation conversation : conversations) {
      // This larger gap comes before each conversation header; messages use a gap of 6 before the
      // sender and gaps of 3 between the parts of a message.
      picturesDrawer.skipSpace(18);
      // The numbers follow a colon and a non-breaking space only when they differ from the names,
      // so a conversation whose names equal its numbers shows that string once instead of twice.
      picturesDrawer.addUnderlinedText(conversation.getCompanionNames()
          + (conversation.getCompanionNames().equals(conversation.getCompanionNumbers()) ? "" : ":\u00a0" + conversation.getCompanionNumbers()),
          18, 1);
      for (Message2 message : conversation.getMessages()) {
        picturesDrawer.skipSpace(6);
        picturesDrawer.addText(message.getSenderName() + ":", 14, 1);
        // Stays null when the message has no attachment list, and the check below then treats it
        // like an empty list.
        List<Bitmap> pictures = null;
        Iterable<Uri> attachments = message.getAttachments();
        if (attachments != null) {
          pictures = new ArrayList<Bitmap>();
          for (Uri image : attachments) {
            Bitmap picture = null;
            InputStream stream = null;
            try {
              // Each attachment is read through the ContentResolver. A missing one is logged and
              // skipped, and a null result from decodeStream, for data that is not a decodable
              // image, is also left out.
              stream = contentResolver.openInputStream(image);
              picture = BitmapFactory.decodeStream(stream, null, decodeOptions);
            } catch (FileNotFoundException exception) {
              AnalyticsTracker.logError(exception);
            } finally {
              // The stream is closed whether or not decoding succeeded; an error while closing is
              // ignored, since any bitmap is already decoded by then.
              if (stream != null) {
                try {
                  stream.close();
                } catch (IOException ignored) {
                }
              }
            }
            if (picture != null) {
              pictures.add(picture);
            }
          }
        }
        // Images get their own gap and block only when at least one attachment decoded.
        if (pictures != null && !pictures.isEmpty()) {
          picturesDrawer.skipSpace(3);
          picturesDrawer.addImages(pictures);
        }
        picturesDrawer.skipSpace(3);
        // A non-null sender number is shown in angle brackets before the text, for example "<123>
        // Hello"; with a null number only the text is printed.
        picturesDrawer.addText(
            (message.getSenderNumber() != null ? "<" + message.getSenderNumber() + "> " : "") + message.getText(),
            14, 0);
        picturesDrawer.skipSpace(3);
        // Date and time come from the device's locale formats and are passed as the two arguments
        // of sentFormat.
        picturesDrawer.addText(
            String.format(sentFormat, new Object[]{ dateFormat.format(message.getTimestamp()), timeFormat.format(message.getTimestamp()) }),
            11, 2);
      }
    }
  }
  
  @Override
  public String getName() {
    return "messages";
  }
  
  /**
   * Immutable holder for one header's names and numbers plus its messages; the list is stored by
   * reference as given.
   */
  public static final class Conversation {
    
    private final String companionNames;
    private final String companionNumbers;
    private final List<Message2> messages;
    
    public Conversation(String companionNames, String companionNumbers, List<Message2> messages) {
      this.companionNames = companionNames;
      this.companionNumbers = companionNumbers;
      this.messages = messages;
    }
    
    public final String getCompanionNames() {
      return companionNames;
    }
    
    public final String getCompanionNumbers() {
      return companionNumbers;
    }
    
    public final List<Message2> getMessages() {
      return messages;
    }
    
  }
  
  public static final class Message2 {
    
    private final String senderName;
    private final String senderNumber;
    private final String text;
    private final List<Uri> attachments;
    private final long timestamp;
    
    public Message2(String senderName, String senderNumber, String text, List<? extends Uri> attachments, long timestamp) {
      this.senderName = senderName;
      this.senderNumber = senderNumber;
      this.text = text;
      // The unchecked cast lets callers pass a list of any Uri subtype; the list is stored by
      // reference.
      this.attachments = (List<Uri>)attachments;
      this.timestamp = timestamp;
    }
    
    public final long getTimestamp() {
      return timestamp;
    }
    
    public final List<Uri> getAttachments() {
      return attachments;
    }
    
    public final String getSenderName() {
      return senderName;
    }
    
    public final String getSenderNumber() {
      return senderNumber;
    }
    
    public final String getText() {
      return text;
    }
    
  }
  
}
