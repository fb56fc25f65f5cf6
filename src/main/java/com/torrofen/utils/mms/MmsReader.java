/*
 * Loads a stored MMS by id from the Telephony MMS provider through PduPersister and turns it into
 * a flat MmsMessage. messageType picks the path: 130 reads notification fields, and any other type
 * reads a multimedia body whose parts are parsed into a PartList, with their text joined and their
 * media URIs collected. MmsException and UnsupportContentTypeException are not thrown; they are
 * stored in the result's error field, so callers must check error and treat the other fields as
 * possibly partial.
 */
package com.torrofen.utils.mms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.android.mms.UnsupportContentTypeException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import layout.EventLogger;

import model.MediaPart;
import model.Part;
import model.PartList;
import model.TextPart;

import java.util.ArrayList;
import java.util.List;

public class MmsReader {

    public static MmsMessage loadMessage(Context context, long id, String subject, int subjectCharset, int messageType) {
        MmsMessage result = new MmsMessage();
        try {
            // Decoded first, so a later load failure still leaves the subject set; it becomes null
            // when subject is empty.
            result.subject = encodeString(subject, subjectCharset);
            PduPersister pp = PduPersister.getPduPersister(context);
            Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
            GenericPdu pdu = pp.load(uri);
            // For this type, text holds the content location bytes as a string and date holds the
            // expiry.
            if (130 == messageType) {
                NotificationInd ni = (NotificationInd) pdu;
                EncodedStringValue encodedFrom = ni.getFrom();
                if (encodedFrom != null) {
                    result.sender = encodedFrom.getString();
                }
                result.text = new String(ni.getContentLocation());
                result.date = ni.getExpiry();
            } else {
                MultimediaMessagePdu mmp = (MultimediaMessagePdu) pdu;
                // Only type 132 takes the sender from the PDU; every other multimedia type gets a
                // fixed marker sender.
                if (messageType == 132) {
                    RetrieveConf rc = (RetrieveConf) mmp;
                    EncodedStringValue encodedFrom = rc.getFrom();
                    if (encodedFrom != null) {
                        result.sender = encodedFrom.getString();
                    }
                } else {
                    result.sender = "__!!M_E!!__";
                }
                result.date = mmp.getDate();
                EventLogger.init(context);
                PduBody body = mmp.getBody();
                PartList partList = PartList.parse(context, body);
                if (!partList.isEmpty()) {
                    Part part;
                    for (int i = 0; i < partList.size(); i++) {
                        part = partList.get(i);
                        if (part != null) {
                            if (part.hasText()) {
                                TextPart textPart = part.getText();
                                // Each text part is appended followed by a space, e.g. parts "Hi"
                                // and "there" give "Hi there "; DRM parts add a marker instead of
                                // their content.
                                result.text += (textPart.isDrm() ? "__!!D_R_M!!__" : textPart.getContent()) + " ";
                            }
                            if (part.hasMedia()) {
                                MediaPart mediaPart = part.getMedia();
                                if (!mediaPart.isEmpty()) {
                                    // Created on the first non-empty media part, so attachments
                                    // stays null when there are none.
                                    if (result.attachments == null) {
                                        result.attachments = new ArrayList<>();
                                    }
                                    result.attachments.add(mediaPart.getUri());
                                }
                            }
                        }
                    }
                }
            }
        } catch (MmsException e) {
            result.error = new MmsReaderException(e);
        } catch (UnsupportContentTypeException e) {
            result.error = new MmsReaderException(e);
        }
        return result;
    }

    /**
     * Returns null for a null or empty value; otherwise it rebuilds the string from PduPersister
     * bytes under the given charset.
     */
    public static String encodeString(String value, int charset) {
        if (!TextUtils.isEmpty(value)) {
            return new EncodedStringValue(charset, PduPersister.getBytes(value)).getString();
        }
        return null;
    }

    /**
     * Defaults let callers spot missing data: sender, attachments and error start null, and date
     * starts at 0.
     */
    public static class MmsMessage {
        public String subject = "";
        public long date = 0;
        public String sender = null;
        public String text = "";
        public List<Uri> attachments = null;
        public MmsReaderException error = null;
    }

    /**
     * Wraps the original MMS or content-type exception as its cause.
     */
    public static class MmsReaderException extends Exception {
        MmsReaderException(Throwable e) {
            super(e);
        }
    }
}
