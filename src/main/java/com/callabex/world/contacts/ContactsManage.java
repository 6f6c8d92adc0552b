/*
 * Reads the device address book through the contacts provider into ContactFromAddressBook objects,
 * and exports single contacts as vCard text. firstImportContacts and checkForUpdates run the same
 * scan on an AsyncTask. The scan makes one top-level query for contacts that have phone numbers,
 * sorted by display name. For each contact it then queries the phones and the emails and turns
 * every phone into a digits-only id of country code plus national number. Both methods dismiss
 * their progress dialog on the main thread and then pass the finished list to
 * OnContactFinish.onFinish. The two vCard methods resolve a contact id to its lookup key and read
 * the provider's vCard stream; one writes it to a file and the other returns it.
 */
package com.callabex.world.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.callabex.world.chat.dialogs.AppProgressDialogWithBar;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;


public class ContactsManage {

	/**
	 * Returns at once; the list arrives only through listener, and a null listener discards it.
	 * The progress dialog is always shown, so ctx must be a live context: the bar's maximum is the
	 * number of matching contacts and it advances one step per row scanned.
	 */
	public void firstImportContacts(final Context ctx, final OnContactFinish listener){
		final AppProgressDialogWithBar dialog=new AppProgressDialogWithBar(ctx);
		new AsyncTask<Void, Void, List<ContactFromAddressBook>>() {
			protected void onPreExecute() {
				super.onPreExecute();
				dialog.showProgressWithTitle("Importing contact");
			};
					
			@Override
			protected List<ContactFromAddressBook> doInBackground(Void... params) {


			  ContentResolver cr = ctx.getContentResolver();
			  // Only contacts whose HAS_PHONE_NUMBER is above zero come back, ordered by display
			  // name. That order puts contacts with the same name next to each other, which is
			  // what checkIsContactsIsSame relies on.
			  Cursor cursor = cr.query(Contacts.CONTENT_URI,null, Contacts.HAS_PHONE_NUMBER + " > ?", new String[]{"0"},Contacts.DISPLAY_NAME);
			  final List<ContactFromAddressBook> contacts;

			    contacts = new ArrayList<ContactFromAddressBook>();

			  

			  // With no matching contacts the loop is skipped and the bar range is never set, but
			  // an empty list is still delivered to the listener.
			  if (cursor.getCount() > 0) {
				  int counterAll = 0;
				  Log.e("LOG", "CURSOR COUNT: "+cursor.getCount());
				  dialog.setMaxBar(cursor.getCount());
				    while (cursor.moveToNext()) {
				    	counterAll++;
				    	dialog.updateBar(counterAll);
					  String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
					  // TreeSets drop exact duplicate strings and keep the rest sorted. The first
					  // phone tested further down is therefore the alphabetically smallest one,
					  // not a primary number.
					  Set<String> phones = new TreeSet<String>();
					  Set<String> emails = new TreeSet<String>();
					  // Repeats the query's own filter; a row failing it adds nothing to the
					  // result.
					  if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
					 	// Sub-queries for this contact: every phone row and every email row whose
					 	// CONTACT_ID matches id. Each sub-cursor is closed right after it is
					 	// drained.
					 	Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					 	   while (pCur.moveToNext()) {
					           String phoneNo = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
					           phones.add(phoneNo);
 					        } 
					       
					 	   pCur.close();
					 	   Cursor eCur = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID
					         + " = ? ", new String[] { id }, null);
					 	   while (eCur.moveToNext()) {
						     String email = eCur.getString(eCur.getColumnIndex(Email.DATA));
						     emails.add(email);
					 	   }
					 	   eCur.close();
					 	   String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					 	   String photo = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
					 	   String photoThumb = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
					    
					 	   // One normalized entry per distinct raw phone, in the same sorted order
					 	   // as phones. Two spellings of one number can therefore give two equal
					 	   // entries here.
					 	   List<String> phonesIds=new ArrayList<String>();
																								
								for(String item: phones){
									// A leading 00 international prefix becomes + so the number
									// can parse without a region.
									if(item.startsWith("00")){
										item=item.replaceFirst("00", "+");
									}
					                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
									try {
									    
									    // With an empty region only numbers in + form parse. Any
									    // other number throws and falls through to the regions
									    // below, tried in turn: SIM country, then network country,
									    // then the first two characters of the configured locale.
									    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(item, "");
									   
									    // The id is the country code followed by the national
									    // number as plain digits. For example, country code 1 and
									    // national number 2025550123 give 12025550123, with no +
									    // or spaces.
									    item=String.valueOf(""+numberProto.getCountryCode()+numberProto.getNationalNumber());
									  
									} catch (NumberParseException e) {
										
										TelephonyManager manager=(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
										
									    String currentCountry=manager.getSimCountryIso();
								    	
									    try {
									    	
										    Phonenumber.PhoneNumber number = phoneUtil.parse(item, currentCountry.toUpperCase(Locale.getDefault()));
									    	   item=String.valueOf(""+number.getCountryCode()+number.getNationalNumber());
									    	   
										    } catch (Exception e1) {

									    	   	 currentCountry=manager.getNetworkCountryIso();
									    	   	 
										    	 try {
										    		 Phonenumber.PhoneNumber number = phoneUtil.parse(item, currentCountry.toUpperCase(Locale.getDefault()));
										    		 item=String.valueOf(""+number.getCountryCode()+number.getNationalNumber());
										    		 
										    	 } catch (NumberParseException e2) {
										    		 
										    	 		try {
										    	 			
										    	 			String locale=ctx.getResources().getConfiguration().locale.toString().substring(0, 2); 
										    	 			Phonenumber.PhoneNumber number = phoneUtil.parse(item, locale.toUpperCase(Locale.getDefault()));
										    	 			item=String.valueOf(""+number.getCountryCode()+number.getNationalNumber());
										    	 			
										    	 		} catch (Exception e3) {
										    	 			// If every region fails, item keeps its raw text,
										    	 			// with any 00 already turned into +, and is still
										    	 			// added below.
										    	 			Logger.custom("e", "LOG", "cannot parse number");
										    	 		}
										    	 }
									    }
									    
									}
								
									phonesIds.add(item);
								}
								
							    Log.d("LOG", "<=================>");	
					 	   	    Log.d("LOG", "ID: "+id);
					 	   	    Log.w("LOG", "NAME: "+name);
					 	   	    Log.i("LOG", "PHOTO: "+photo);
					 	   	    Log.i("LOG", "PHOTO THUMB: "+photoThumb);
					 	   	    Log.v("LOG", "PHONES: "+phones.toString());
					 	   	    Log.v("LOG", "PHONESIDS: "+phonesIds.toString());
					 	   	    Log.v("LOG", "EMAILS: "+emails.toString());
	
                                
					 	   	    // The sets are copied into lists in their sorted order, because
					 	   	    // the contact object takes lists.
					 	   	    List<String> phonesLikeList=new ArrayList<String>();
					 	   	    phonesLikeList.addAll(phones);
					 	   	    List<String> emailsLikeList=new ArrayList<String>();
					 	   	    emailsLikeList.addAll(emails);
					 	   	    
					 	   	    if(phonesLikeList.size()>0){
                                   // Skips a contact whose smallest phone string equals its
                                   // display name, as happens when the display name is the number
                                   // itself.
                                   if(!phonesLikeList.get(0).equals(name)){
                                       ContactFromAddressBook contact=new ContactFromAddressBook(-1, name, emailsLikeList, phonesLikeList, phonesIds, photo, photoThumb,false, false, id, "", "", "", -1, -1, null,false);
				 	   	    	    	// Only consecutive duplicates are dropped: same name and
				 	   	    	    	// same sorted phone list as the contact added just before.
				 	   	    	    	if(!checkIsContactsIsSame(contacts,contact)){
							 	   	    	contacts.add(contact);
							 	   	    }
                                   }
					 	   	    	
					 	   	    }
					 	   	  
					  } 
				    }
			    	Log.e("LOG", "<===================>");
			  }
			  // Only the top-level cursor is left open until here; the phone and email cursors
			  // were already closed inside the loop.
			  cursor.close();	 
			  return contacts;

			}
			
			// Runs on the main thread after the scan. The dialog is dismissed before the listener
			// sees the list.
			protected void onPostExecute(final List<ContactFromAddressBook> result) {
				super.onPostExecute(result);
				dialog.dismiss();
				
               if(listener!=null){
                   listener.onFinish(result);
               }
			}
		}.execute();

	}
	/**
	 * Runs the same scan as firstImportContacts with two differences: a null ctx yields an empty
	 * list without touching the provider, and the progress dialog appears only when toShowProgress
	 * is true.
	 */
	public void checkForUpdates(final Context ctx, final OnContactFinish listener,final boolean toShowProgress){
		// Each call has a dialog of its own, made only when a context is given and progress is
		// requested, so calls that overlap show and dismiss each their own.
		final AppProgressDialogWithBar dialogChecker = ctx != null && toShowProgress ? new AppProgressDialogWithBar(ctx) : null;
		
		new AsyncTask<Void, Void, List<ContactFromAddressBook>>() {
			protected void onPreExecute() {
				super.onPreExecute();
				if(toShowProgress && dialogChecker!=null){
					dialogChecker.showProgressWithTitle("Updating contact");
				}
				
			};
					
			@Override
			protected List<ContactFromAddressBook> doInBackground(Void... params) {

				final List<ContactFromAddressBook> contacts;
				// A null context skips every query; the listener is still called, with an empty
				// list.
				if(ctx==null){
					contacts=new ArrayList<ContactFromAddressBook>();
				}
				else{

				  ContentResolver cr = ctx.getContentResolver();
				  Cursor cursor = cr.query(Contacts.CONTENT_URI,null, Contacts.HAS_PHONE_NUMBER + " > ?", new String[]{"0"},Contacts.DISPLAY_NAME);
				 
				    contacts = new ArrayList<ContactFromAddressBook>();
	
				  

				  if (cursor.getCount() > 0) {
					  Log.e("LOG", "CURSOR COUNT: "+cursor.getCount());
					  int counterAll = 0;
					  // Each progress call is guarded, because dialogChecker is null whenever
					  // progress was not asked for or ctx is null.
					  if(toShowProgress && dialogChecker!=null){
						  dialogChecker.setMaxBar(cursor.getCount());
					  }
					    while (cursor.moveToNext()) {
					    	counterAll++;
					    	if(toShowProgress && dialogChecker!=null){
					    		dialogChecker.updateBar(counterAll);
					    	}
						  String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
						  Set<String> phones = new TreeSet<String>();
						  Set<String> emails = new TreeSet<String>();
						  if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
						 	// Same per-contact phone and email sub-queries as in the import, each
						 	// cursor closed after it is drained.
						 	Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
						 	   while (pCur.moveToNext()) {
						           String phoneNo = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
						           phones.add(phoneNo);
	 					        } 
						       
						 	   pCur.close();
						 	   Cursor eCur = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID
						         + " = ? ", new String[] { id }, null);
						 	   while (eCur.moveToNext()) {
							     String email = eCur.getString(eCur.getColumnIndex(Email.DATA));
							     emails.add(email);
						 	   }
						 	   eCur.close();
						 	   String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
						 	   String photo = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
						 	   String photoThumb = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
						    
						 	   List<String> phonesIds=new ArrayList<String>();
																									
									for(String item: phones){
										// A 00 prefix becomes + here too, so numbers get the same
										// ids as in firstImportContacts.
										if(item.startsWith("00")){
											item=item.replaceFirst("00", "+");
										}
						                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
										try {
										    
										    // Same fallback chain as the import: no region, then
										    // SIM country, network country and locale prefix. A
										    // number failing them all stays raw.
										    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(item, "");
										   
										    item=String.valueOf(""+numberProto.getCountryCode()+numberProto.getNationalNumber());
										  
										} catch (NumberParseException e) {
											
											TelephonyManager manager=(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
											
										    String currentCountry=manager.getSimCountryIso();
									    	
										    try {
										    	
											    Phonenumber.PhoneNumber number = phoneUtil.parse(item, currentCountry.toUpperCase(Locale.getDefault()));
										    	   item=String.valueOf(""+number.getCountryCode()+number.getNationalNumber());
										    	   
											    } catch (Exception e1) {
	
										    	   	 currentCountry=manager.getNetworkCountryIso();
										    	   	 
											    	 try {
											    		 Phonenumber.PhoneNumber number = phoneUtil.parse(item, currentCountry.toUpperCase(Locale.getDefault()));
											    		 item=String.valueOf(""+number.getCountryCode()+number.getNationalNumber());
											    		 
											    	 } catch (NumberParseException e2) {
											    		 
											    	 		try {
											    	 			
											    	 			String locale=ctx.getResources().getConfiguration().locale.toString().substring(0, 2); 
											    	 			Phonenumber.PhoneNumber number = phoneUtil.parse(item, locale.toUpperCase(Locale.getDefault()));
											    	 			item=String.valueOf(""+number.getCountryCode()+number.getNationalNumber());
											    	 			
											    	 		} catch (Exception e3) {
											    	 			Logger.custom("e", "LOG", "cannot parse number");
											    	 		}
											    	 }
										    }
										    
										}
									
										phonesIds.add(item);
									}
									
								    Log.d("LOG", "<=================>");	
						 	   	    Log.d("LOG", "ID: "+id);
						 	   	    Log.w("LOG", "NAME: "+name);
						 	   	    Log.i("LOG", "PHOTO: "+photo);
						 	   	    Log.i("LOG", "PHOTO THUMB: "+photoThumb);
						 	   	    Log.v("LOG", "PHONES: "+phones.toString());
						 	   	    Log.v("LOG", "PHONESIDS: "+phonesIds.toString());
						 	   	    Log.v("LOG", "EMAILS: "+emails.toString());
		
		                                
						 	   	    List<String> phonesLikeList=new ArrayList<String>();
						 	   	    phonesLikeList.addAll(phones);
						 	   	    List<String> emailsLikeList=new ArrayList<String>();
						 	   	    emailsLikeList.addAll(emails);
						 	   	    
					 	   	        if(phonesLikeList.size()>0){
					 	   	        	// Same filters as the import: at least one phone, smallest
					 	   	        	// phone not equal to the name, and no consecutive
					 	   	        	// duplicate.
					 	   	        	if(!phonesLikeList.get(0).equals(name)){
					 	   	        		
					 	   	        		ContactFromAddressBook contact=new ContactFromAddressBook(-1, name, emailsLikeList, phonesLikeList, phonesIds, photo, photoThumb,false, false, id, "", "", "", -1, -1, null,false);
							 	   	    	
							 	   	        if(!checkIsContactsIsSame(contacts,contact)){
								 	   	    	contacts.add(contact);
								 	   	    }
											 
					 	   	        	}
					 	   	        }
						 	   	    
						 	   	  
						  } 
					    }
				    	Log.e("LOG", "<===================>");
				  }
				  cursor.close();	
				}
				  return contacts;

			}
			
			protected void onPostExecute(final List<ContactFromAddressBook> result) {
				super.onPostExecute(result);
				// The dialog exists and was shown only when progress was requested with a non-null
				// context.
				if(dialogChecker!=null && toShowProgress){
					dialogChecker.dismiss();
				}
				
               if(listener!=null){
                   listener.onFinish(result);
               }
			}
		}.execute();

	}
	
	/**
	 * Returns true only when newContact matches the last element of contacts, both in name and in
	 * the text of its phone list; an empty list never matches. Example: last is Ann with [123,
	 * 456] and new is Ann with [123, 456], so both lists print as "[123, 456]" and the result is
	 * true. Ann with [123] gives false.
	 */
	private boolean checkIsContactsIsSame(List<ContactFromAddressBook> contacts,ContactFromAddressBook newContact){
		
		boolean same=false;
		
		if(contacts.size()==0){
		   	
		}else{
			ContactFromAddressBook lastContact=contacts.get(contacts.size()-1);
			
			if(newContact.name.equals(lastContact.name)){

			  if(newContact.phones.toString().equals(lastContact.phones.toString()))	{
				  
				  same=true;
			  }
				 
			}
			
		}
		
		return same;
	}
	
	/**
	 * Callback for both scans; onFinish receives the whole list once, on the main thread.
	 */
	public interface OnContactFinish{
		public void onFinish(List<ContactFromAddressBook> results);
	}
	
	
	  /**
	   * Returns false when no contact row has contact.contactId, or when reading or writing
	   * throws. Returns true once the vCard text has been written to vcardPath.
	   */
	  public boolean createVCardForContact(Context ctx, ContactFromAddressBook contact, String vcardPath) {
	
		  ContentResolver cr = ctx.getContentResolver();
		  Cursor cursor = cr.query(Contacts.CONTENT_URI,null, Contacts._ID + " = ?", new String[]{contact.contactId},null);
		  
		  if(cursor.getCount() == 0){
			  cursor.close();
			  return false;
		  }
		  else{
			  cursor.moveToFirst();
			  // The contact's lookup key, not its numeric id, addresses it in the vCard URI.
			  final String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
			  cursor.close();
			  final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
				// The whole stream is read, whatever length the provider declares, and both are
				// closed on every path.
				try (AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
						FileInputStream fis = fd.createInputStream()) {
			          ByteArrayOutputStream buf = new ByteArrayOutputStream();
			          byte[] part = new byte[8192];
			          for (int count; (count = fis.read(part)) != -1; ) {
			              buf.write(part, 0, count);
			          }
			          // The bytes are decoded here, and re-encoded below, with the platform
			          // default charset.
			          String vcardstring= new String(buf.toByteArray());
			          
			          // Makes sure a vcard folder exists under the app root folder; the output
			          // itself goes to vcardPath exactly as given.
			          File f = new File(Utils.getRootFolder(ctx), "vcard");
			          if (!f.exists()) {
			              f.mkdirs();
			          }
			          // Append is false, so an existing file at vcardPath is overwritten.
			          FileOutputStream mFileOutputStream = new FileOutputStream(vcardPath, false);
			          mFileOutputStream.write(vcardstring.toString().getBytes());
			          mFileOutputStream.close();

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			  
			  
		  }



		return true;
		  
	  }
	  
	  /**
	   * Does the same lookup and stream read as createVCardForContact but returns the vCard text.
	   * Returns null when the contact row is missing or reading throws.
	   */
	  public String createVCardForContactLikeString(Context ctx, ContactFromAddressBook contact, String vcardPath) {
			
		  String vcardstring = null;
		  
		  ContentResolver cr = ctx.getContentResolver();
		  Cursor cursor = cr.query(Contacts.CONTENT_URI,null, Contacts._ID + " = ?", new String[]{contact.contactId},null);
		  
		  if(cursor.getCount() == 0){
			  vcardstring=null;
		  }
		  else{
			  cursor.moveToFirst();
			  final String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
			  final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
				try (AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
						FileInputStream fis = fd.createInputStream()) {
			          ByteArrayOutputStream buf = new ByteArrayOutputStream();
			          byte[] part = new byte[8192];
			          for (int count; (count = fis.read(part)) != -1; ) {
			              buf.write(part, 0, count);
			          }
			          vcardstring= new String(buf.toByteArray());
			          
				} catch (Exception e) {
					e.printStackTrace();
					vcardstring=null;
				}
			  
			  
		  }
		  // Reached on both branches, so the cursor is closed whether or not a row was found.
		  cursor.close();



		return vcardstring;
		  
	  }

	
}
