/*
 * Builds the message's parts in body order from a decoded PDU body in one pass, sorting each part
 * by its content type. The SMIL layout part is dropped and DRM parts become placeholder text
 * parts. Text parts are decoded from the bytes readData returns, and other supported types become
 * media parts that keep only their data URI. The first unsupported type aborts the parse.
 */
package model;

import android.content.Context;

import com.android.mms.UnsupportContentTypeException;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The parts of a multimedia message body in their order. The SMIL presentation part only lays
 * the others out and is left out.
 */
public class PartList extends ArrayList<Part> {

    public static PartList parse(Context context, PduBody body) throws MmsException, UnsupportContentTypeException {
        PartList list = new PartList();
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart pduPart = body.getPart(i);
            String type = new String(pduPart.getContentType());
            if (ContentType.APP_SMIL.equals(type)) {
                continue;
            }
            if (ContentType.isDrmType(type)) {
                // The placeholder carries null content and the DRM flag, and no media.
                list.add(new Part(new TextPart(null, true), null));
            } else if (ContentType.isTextType(type)) {
                // Only ANY_CHARSET is replaced, by UTF-8; a declared charset is used as it is.
                int charset = pduPart.getCharset() == CharacterSets.ANY_CHARSET ? CharacterSets.UTF_8 : pduPart.getCharset();
                String text = new EncodedStringValue(charset, readData(context, pduPart)).getString();
                list.add(new Part(new TextPart(text, false), null));
            } else if (ContentType.isSupportedType(type)) {
                // Media bytes are not read here; only the URI is kept.
                list.add(new Part(null, new MediaPart(pduPart.getDataUri())));
            } else {
                // Parts collected so far are discarded with the exception, so callers never get a
                // partial list.
                throw new UnsupportContentTypeException("Unsupported content type: " + type);
            }
        }
        return list;
    }

    /**
     * The part's bytes: those loaded with the PDU, else the content stored under its URI.
     */
    private static byte[] readData(Context context, PduPart part) throws MmsException {
        // In-memory data wins over the URI; a part with neither decodes from an empty array.
        if (part.getData() != null || part.getDataUri() == null) {
            return part.getData() != null ? part.getData() : new byte[0];
        }
        try (InputStream in = context.getContentResolver().openInputStream(part.getDataUri())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // A null stream from openInputStream skips the loop and yields an empty array; IO
            // failures, on read or on close, become MmsException.
            while (in != null && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MmsException(e);
        }
    }
}
