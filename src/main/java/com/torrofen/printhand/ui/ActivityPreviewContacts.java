/*
 * Builds a print preview of the contacts whose ids arrive in the launching intent. A background
 * thread looks up each id in the contacts provider for its name, photo and detail rows, and
 * collects one card per contact that has a name row. When every id has been handled, control moves
 * back to the UI thread. There the progress indicator is hidden, the document is named with the
 * card count and a ContactsSection is handed to the preview base class. The cards list is written
 * only by the worker and read only after it finishes.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.torrofen.printhand.huawei.R;
import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print2.ContactsSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview screen for contacts; progress display, document naming and page rendering come from the
 * PrintPreviewActivity base.
 */
public class ActivityPreviewContacts extends PrintPreviewActivity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These inherited settings are assigned before the worker starts, so they are in place
		// before any pages are handed over.
		printCallback = ContentType.DEFAULT;
		fileIconRes = R.drawable.icon_contact;
		showProgress(getResources().getString(R.string.processing));
		// Provider queries can block, so every query runs on this thread and only the final
		// hand-off goes to the UI thread.
		new Thread() {
			public void run() {
				final List<ContactsSection.ContactCard> cards = new ArrayList<>();
				// Contact ids arrive as an int array; if the extra is missing the loop is skipped
				// and the preview gets zero cards.
				int[] data = getIntent().getIntArrayExtra("data");
				// When true, the alternative display name column is read instead of the primary
				// one; it defaults to false.
				boolean displayOrder =getIntent().getBooleanExtra("display_order", false);
				if (data != null) {
					for (int id : data) {
						// -1 marks "no photo row"; it stays so when PHOTO_ID is null or the name
						// query yields no card.
						long photoId = -1;
						List<ContactsSection.ContactCard.ContactDetails> details = new ArrayList<>();
						// For id 42 this addresses the single contact row with that id.
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
						String[] projection;
						if (displayOrder) {
							projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Contacts.PHOTO_ID };
						} else {
							projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID };
						}
						Cursor name = getContentResolver().query(uri, projection, null, null, null);
						// A contact is turned into a card only when the name query returns a row
						// with both projected columns; otherwise no card is added for that id.
						if (name != null && name.getColumnCount() == 2 && !name.moveToNext()) {
							name.close();
						} else if (name != null && name.getColumnCount() == 2) {
							String value = name.getString(0);
							// A null name becomes an empty string, so a card is still built with a
							// blank title.
							String displayName = value != null ? value.trim() : "";
							if (!name.isNull(1)) {
								photoId = name.getLong(1);
							}
							name.close();
							Bitmap photoBitmap = null;
							if (photoId != -1) {
								// The photo is a row in the Data table addressed by its own id,
								// not by the contact id.
								Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId); 
								Cursor photo = null;
								try {
									projection = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };
									photo = getContentResolver().query(photoUri, projection, null, null, null);
									if (photo != null && photo.moveToFirst() && !photo.isNull(0)) {
										byte[] photoData = photo.getBlob(0);
										photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
									}
								} catch (Exception e) {
									AnalyticsTracker.logError(e);
								} finally {
									if (photo != null) {
										photo.close();
									}
								}
							}
							// Covers every no-photo case: no photo id, no row, a null blob, or
							// bytes that BitmapFactory could not decode, in which case it returns
							// null.
							if (photoBitmap == null) {
								photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contact);
							}
							Cursor cursor;
							// The uri now points to the contact's data directory, holding all its
							// detail rows; each block below narrows it with a mimetype selection.
							uri = Uri.withAppendedPath(uri, "data");
							
							{ // Phone numbers
								List<ContactsSection.ContactCard.ContactDetails.ContactDetail> phones = new ArrayList<>();
								projection = new String[] { ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.NUMBER };
								// The selection embeds the platform's constant mimetype string, so
								// no selection arguments are passed.
								String phoneWhere = String.format("mimetype='%s'", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
								cursor = getContentResolver().query(uri, projection, phoneWhere, null, null);
				
								if(cursor!=null){
									while (cursor.moveToNext()) {
										value = cursor.getString(2);
										String number = value != null ? value.trim() : "";
										// getTypeLabel returns the stored custom label when the
										// type is custom, else the localized name for the type
										// code.
										String type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), cursor.getInt(0), cursor.getString(1)).toString().trim();
										// Blank numbers are skipped, and a section heading is
										// added only when at least one number survives.
										if (!number.isEmpty()) {
											phones.add(new ContactsSection.ContactCard.ContactDetails.ContactDetail(number, type));
										}
									}
									cursor.close();
								}	
								
								if (phones.size() > 0) {
									details.add(new ContactsSection.ContactCard.ContactDetails(getString(R.string.phone_numbers), phones));
								}
							}
				
							{ // Emails
								List<ContactsSection.ContactCard.ContactDetails.ContactDetail> emails = new ArrayList<>();
								projection = new String[] { ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL, ContactsContract.CommonDataKinds.Email.DATA };
								String emailWhere = String.format("mimetype='%s'", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
								cursor = getContentResolver().query(uri, projection, emailWhere, null, null);
				
								if(cursor!=null){
									while (cursor.moveToNext()) {
										// The email address sits in the third projected column,
										// after type and label.
										value = cursor.getString(2);
										String email = value != null ? value.trim() : "";
										String type = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), cursor.getInt(0), cursor.getString(1)).toString().trim();
										if (!email.isEmpty()) {
											emails.add(new ContactsSection.ContactCard.ContactDetails.ContactDetail(email, type));
										}
									}
									cursor.close();
								}
								
								if (emails.size() > 0) {
									details.add(new ContactsSection.ContactCard.ContactDetails(getString(R.string.email_addresses), emails));
								}
							}
		
							{ // IM addresses
								List<ContactsSection.ContactCard.ContactDetails.ContactDetail> imList = new ArrayList<>();
								projection = new String[] { ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, ContactsContract.CommonDataKinds.Im.DATA };
								String imWhere = String.format("mimetype='%s'", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
								cursor = getContentResolver().query(uri, projection, imWhere, null, null);
				
								if(cursor!=null){
									while (cursor.moveToNext()) {
										value = cursor.getString(2);
										String im = value != null ? value.trim() : "";
										// IM rows are labelled by protocol, using the custom
										// protocol text when the protocol code says custom.
										String type = ContactsContract.CommonDataKinds.Im.getProtocolLabel(getResources(), cursor.getInt(0), cursor.getString(1)).toString().trim();
										if (!im.isEmpty()) {
											imList.add(new ContactsSection.ContactCard.ContactDetails.ContactDetail(im, type));
										}
									}
									cursor.close();
								}
								if (imList.size() > 0) {
									details.add(new ContactsSection.ContactCard.ContactDetails(getString(R.string.im_addresses), imList));
								}
							}
		
							{ // Addresses
								List<ContactsSection.ContactCard.ContactDetails.ContactDetail> addresses = new ArrayList<>();
								projection = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.LABEL, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS };
								String postalWhere = String.format("mimetype='%s'", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
								cursor = getContentResolver().query(uri, projection, postalWhere, null, null);
				
								if(cursor!=null){
									while (cursor.moveToNext()) {
										// The formatted address is used as stored; the separate
										// street or city parts are not read.
										value = cursor.getString(2);
										String address = value != null ? value.trim() : "";
										String type = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(getResources(), cursor.getInt(0), cursor.getString(1)).toString().trim();
										if (!address.isEmpty()) {
											addresses.add(new ContactsSection.ContactCard.ContactDetails.ContactDetail(address, type));
										}
									}
									cursor.close();
								}
								if (addresses.size() > 0) {
									details.add(new ContactsSection.ContactCard.ContactDetails(getString(R.string.postal_addresses), addresses));
								}
							}
		
							{ // Organizations
								List<ContactsSection.ContactCard.ContactDetails.ContactDetail> organizations = new ArrayList<>();
								projection = new String[] { ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.LABEL, ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.TITLE };
								String organizationWhere = String.format("mimetype='%s'", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
								cursor = getContentResolver().query(uri, projection, organizationWhere, null, null);
				
								if(cursor!=null){
									while (cursor.moveToNext()) {
									   	// Company and title are joined into one line per
									   	// organization row.
									   	value = cursor.getString(2);
									   	String organization = value != null ? value.trim() : "";
									   	value = cursor.getString(3);
									   	String title = value != null ? value.trim() : "";
									   	// The comma appears only when both parts are present:
									   	// "Org" and "Lead" give "Org, Lead", while "" and "Lead"
									   	// give just "Lead".
									   	organization += (!organization.isEmpty() && !title.isEmpty() ? ", " : "") + title;
									   	String type = ContactsContract.CommonDataKinds.Organization.getTypeLabel(getResources(), cursor.getInt(0), cursor.getString(1)).toString().trim();
									   	if (!organization.isEmpty()) {
									   		organizations.add(new ContactsSection.ContactCard.ContactDetails.ContactDetail(organization, type));
									   	}
									}
									cursor.close();
								}
								if (organizations.size() > 0) {
									details.add(new ContactsSection.ContactCard.ContactDetails(getString(R.string.organizations), organizations));
								}
							}
		
							{ // Notes
							   	List<ContactsSection.ContactCard.ContactDetails.ContactDetail> notes = new ArrayList<>();
							   	projection = new String[] { ContactsContract.CommonDataKinds.Note.NOTE };
							   	String noteWhere = String.format("mimetype='%s'", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
							   	cursor = getContentResolver().query(uri, projection, noteWhere, null, null);
				
							   	if(cursor!=null){
							   		while (cursor.moveToNext()) {
							   			// Notes have one projected column, so the text is at index
							   			// 0.
							   			value = cursor.getString(0);
							   			String note = value != null ? value.trim() : "";
							   			if (!note.isEmpty()) {
							   				// Notes have no type, so the label is an empty string.
							   				notes.add(new ContactsSection.ContactCard.ContactDetails.ContactDetail(note, ""));
							   			}
							   		}
							   		cursor.close();
							   	}
								if (notes.size() > 0) {
									details.add(new ContactsSection.ContactCard.ContactDetails(getString(R.string.notes), notes));
								}
							}
							
							// Sections appear in this fixed order: phones, emails, IM, postal,
							// organizations, notes, with empty ones left out.
							cards.add(new ContactsSection.ContactCard(displayName, photoBitmap, details));
						}
					}
				}
				// Views and the preview pipeline must be touched on the main thread, and cards is
				// complete by this point.
				runOnUiThread(() -> {
					hideProgress();
					// The localized format string gets the card count, so 3 cards fill in the
					// number 3; ids that produced no card are not counted.
					documentName = String.format(getResources().getString(R.string.__contacts), cards.size());
					// The base class takes over rendering from this single contacts section.
					onPagesReadyDefault(new ContactsSection(cards));
				});
			}
		}.start();
	}
	
}
