/*
 * Previews an IDocument that a caller stores in the static pendingDocument before starting this
 * activity, wrapping it in an IDocumentSection.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.os.RemoteException;

import com.torrofen.intentapi.IDocument;

import app.print2.IDocumentSection;

import app.log.AnalyticsTracker;

public class ActivityPreviewIDocument extends PrintPreviewActivity {

    public static IDocument pendingDocument;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pendingDocument != null) {
            try {
                documentName = pendingDocument.getDescription();
            } catch (RemoteException e) {
                AnalyticsTracker.logError(e);
            }
            onPagesReadyDefault(new IDocumentSection(pendingDocument));
        }
    }
}
