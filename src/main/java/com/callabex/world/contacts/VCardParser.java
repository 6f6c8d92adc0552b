/*
 * Turns vCard text into app objects with the ez-vcard library, reading only the first card in the
 * string. getBitmapFromVCard decodes the first embedded photo into a Bitmap. parseVCard fills a
 * ContactFromAddressBook with the name, phones, emails and the first photo's bytes.
 */
package com.callabex.world.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.List;

public class VCardParser {

	public static Bitmap getBitmapFromVCard(String vCard){
		
		VCard vCardParse = Ezvcard.parse(vCard).first();
		
		
		List<Photo> photos=vCardParse.getPhotos();
		
		
		// Decodes the first photo only. Returns null when the card has no photo, or one given by
		// its address alone.
		return photos.size()>0 && photos.get(0).getData()!=null ? BitmapFactory.decodeByteArray(photos.get(0).getData(), 0, photos.get(0).getData().length) : null;
	}

	public static ContactFromAddressBook parseVCard(String vCard){
		
		
		// Fields not set below keep whatever the no-argument constructor gives them.
		ContactFromAddressBook contactForReturn=new ContactFromAddressBook();
		
		
		
		VCard vCardParse = Ezvcard.parse(vCard).first();
		
		
		// The name comes from the formatted-name (FN) property; a card without one has no name.
		String name=vCardParse.getFormattedName()!=null ? vCardParse.getFormattedName().getValue() : "";
		List<Telephone> phones=vCardParse.getTelephoneNumbers();
		List<Email> emails=vCardParse.getEmails();
		List<Photo> photos=vCardParse.getPhotos();
		
		contactForReturn.name=name;
		
		List<String> phonesString=new ArrayList<String>();
		for(Telephone item : phones){
			// getText is the plain-text value of each telephone property.
			phonesString.add(item.getText());
		}
		contactForReturn.phones=phonesString;
		
		List<String> emailsString=new ArrayList<String>();
		for(Email item : emails){
			emailsString.add(item.getValue());
		}
		contactForReturn.emails=emailsString;
		
		List<byte[]> photosByte=new ArrayList<byte[]>();
		for(Photo item : photos){
			photosByte.add(item.getData());	
		}
		
		Log.e("LOG", name);
		Log.e("LOG", phonesString.toString());
		Log.e("LOG", photosByte.toString());
		Log.e("LOG", emailsString.toString());
		
		// Only the first photo is kept, and its bytes may be null when that photo is given only by
		// its address.
		if(photosByte.size()>0){
			contactForReturn.imageInByteFromVCard=photosByte.get(0);
		}
		
		return contactForReturn;
	}
	
	
}
