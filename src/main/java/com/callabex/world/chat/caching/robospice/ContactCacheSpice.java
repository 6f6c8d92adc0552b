/*
 * Wraps each contact-cache operation of ContactCaching in its own request class, so it can be
 * handed to a SpiceManager instead of being called directly. Every nested class follows one
 * pattern: the constructor copies its arguments into fields and passes the result type to the
 * superclass. Its loadDataFromNetwork then forwards those fields unchanged to one static
 * ContactCaching method and returns that value as the request result. No state is shared between
 * requests; each instance carries only the arguments for one call.
 */
package com.callabex.world.chat.caching.robospice;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.chat.caching.ContactCaching;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.contacts.ContactFromAddressBook;

import java.util.List;

/**
 * Serves only as a namespace for the nested request classes and has no fields or methods of its
 * own.
 */
public class ContactCacheSpice
{
    /**
     * The result type is the raw List because super needs a class literal, and List.class cannot
     * name an element type, so callers cast the elements themselves.
     */
    public static class GetData extends CustomSpiceRequest<List>
    {
        private boolean withoutFavorites;
        private boolean justFavorites;
        private boolean withoutDoubles;
        /**
         * Only the six-argument constructor sets this, so a request built with the five-argument
         * constructor always passes false to ContactCaching.getData.
         */
        private boolean hasEmail = false;

        private SpiceManager spiceManager;
        private Activity activity;

        /**
         * The three flags reach ContactCaching.getData in the order justFavorites,
         * withoutFavorites, withoutDoubles. Nothing here rejects any combination of them, such as
         * justFavorites and withoutFavorites both being true.
         */
        public GetData(Activity activity, SpiceManager spiceManager, boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles)
        {
            super(List.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.justFavorites = justFavorites;
            this.withoutFavorites = withoutFavorites;
            this.withoutDoubles = withoutDoubles;
        }

        public GetData(Activity activity, SpiceManager spiceManager, boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles, boolean hasEmail)
        {
            super(List.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.justFavorites = justFavorites;
            this.withoutFavorites = withoutFavorites;
            this.withoutDoubles = withoutDoubles;
            this.hasEmail = hasEmail;
        }

        /**
         * Any exception from ContactCaching.getData propagates out of this method unchanged;
         * nothing here catches it or substitutes an empty list.
         */
        @Override
        public List loadDataFromNetwork() throws Exception
        {
            return ContactCaching.getData(activity, spiceManager, justFavorites, withoutFavorites, withoutDoubles, hasEmail);
        }
    }

    /**
     * Fetches blocked contacts; the listener is stored only to be passed to
     * ContactCaching.getBlockedContact, and this class never calls it itself.
     */
    public static class GetBlockedContact extends CustomSpiceRequest<List>
    {
        private ContactCaching.OnContactDBChanged onDBChangeListener;

        private SpiceManager spiceManager;
        private Activity activity;

        public GetBlockedContact(Activity activity, SpiceManager spiceManager, ContactCaching.OnContactDBChanged onDBChangeListener)
        {
            super(List.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public List loadDataFromNetwork() throws Exception
        {
            return ContactCaching.getBlockedContact(activity, spiceManager, onDBChangeListener);
        }
    }

    /**
     * Unlike GetData, this request carries a withChat flag and a change listener instead of the
     * duplicate filters, and forwards them to ContactCaching.getDataWithRefresh.
     */
    public static class GetDataWithRefresh extends CustomSpiceRequest<List>
    {
        private boolean justFavorites;
        private boolean withChat;
        private ContactCaching.OnContactDBChanged onDBChangeListener;

        private SpiceManager spiceManager;
        private Activity activity;

        public GetDataWithRefresh(Activity activity, SpiceManager spiceManager, boolean justFavorites, boolean withChat, ContactCaching.OnContactDBChanged onDBChangeListener)
        {
            super(List.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.justFavorites = justFavorites;
            this.withChat = withChat;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public List loadDataFromNetwork() throws Exception
        {
            return ContactCaching.getDataWithRefresh(activity, spiceManager, justFavorites, withChat, onDBChangeListener);
        }
    }

    /**
     * dataToSave is held by reference, not copied, so changes made to that list after construction
     * but before the request runs are seen by ContactCaching.sycroniseData.
     */
    public static class SycroniseData extends CustomSpiceRequest<List>
    {
        private List<ContactFromAddressBook> dataToSave;
        private ContactCaching.OnContactDBChanged onDBChangeListener;
        private boolean justFavorites;

        private SpiceManager spiceManager;
        private Activity activity;

        public SycroniseData(Activity activity, SpiceManager spiceManager, List<ContactFromAddressBook> dataToSave, boolean justFavorites, ContactCaching.OnContactDBChanged onDBChangeListener)
        {
            super(List.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.onDBChangeListener = onDBChangeListener;
            this.dataToSave = dataToSave;
            this.justFavorites = justFavorites;
        }

        @Override
        public List loadDataFromNetwork() throws Exception
        {
            return ContactCaching.sycroniseData(activity, spiceManager, dataToSave, justFavorites, onDBChangeListener);
        }
    }

    /**
     * Same shape as SycroniseData without the justFavorites flag; the list and the listener go to
     * ContactCaching.refreshLocal.
     */
    public static class RefreshLocalContacts extends CustomSpiceRequest<List>
    {
        private List<ContactFromAddressBook> dataToSave;
        private ContactCaching.OnContactDBChanged onDBChangeListener;

        private SpiceManager spiceManager;
        private Activity activity;

        public RefreshLocalContacts(Activity activity, SpiceManager spiceManager, List<ContactFromAddressBook> dataToSave, ContactCaching.OnContactDBChanged onDBChangeListener)
        {
            super(List.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.onDBChangeListener = onDBChangeListener;
            this.dataToSave = dataToSave;
        }

        @Override
        public List loadDataFromNetwork() throws Exception
        {
            return ContactCaching.refreshLocal(activity, spiceManager, dataToSave, onDBChangeListener);
        }
    }

    /**
     * The result is a single ContactFromAddressBook rather than a list, so
     * ContactFromAddressBook.class is passed as the result type and no cast is needed.
     */
    public static class UpdateContactChatId extends CustomSpiceRequest<ContactFromAddressBook>
    {
        private Activity activity;
        /**
         * Boxed, so a null chat id can be passed through to ContactCaching.updateContactChatId,
         * while contactId is a primitive and always carries a number.
         */
        private Long chatId;
        private long contactId;

        public UpdateContactChatId(Activity activity, Long chatId, long contactId)
        {
            super(ContactFromAddressBook.class);
            this.activity = activity;
            this.chatId = chatId;
            this.contactId = contactId;
        }

        @Override
        public ContactFromAddressBook loadDataFromNetwork() throws Exception
        {
            return ContactCaching.updateContactChatId(activity, chatId, contactId);
        }
    }

    /**
     * The Integer result is whatever ContactCaching.blockContact returns, passed back unchanged.
     */
    public static class BlockContact extends CustomSpiceRequest<Integer>
    {
        private Activity activity;
        private long contactId;

        public BlockContact(Activity activity, long contactId)
        {
            super(Integer.class);
            this.activity = activity;
            this.contactId = contactId;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return ContactCaching.blockContact(activity, contactId);
        }
    }

    /**
     * Bulk form of BlockContact that takes the ids as one String; this class does not parse or
     * check it before ContactCaching.blockMoreContact receives it.
     */
    public static class BlockMoreContact extends CustomSpiceRequest<Integer>
    {
        private Activity activity;
        private String contactsId;

        public BlockMoreContact(Activity activity, String contactsId)
        {
            super(Integer.class);
            this.activity = activity;
            this.contactsId = contactsId;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return ContactCaching.blockMoreContact(activity, contactsId);
        }
    }

    /**
     * Counterpart of BlockContact through ContactCaching.unBlockContact, with the same single
     * primitive id and Integer result.
     */
    public static class UnBlockContact extends CustomSpiceRequest<Integer>
    {
        private Activity activity;
        private long contactId;

        public UnBlockContact(Activity activity, long contactId)
        {
            super(Integer.class);
            this.activity = activity;
            this.contactId = contactId;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return ContactCaching.unBlockContact(activity, contactId);
        }
    }

    /**
     * Bulk counterpart of UnBlockContact, taking the same String form as BlockMoreContact and
     * forwarding it as given.
     */
    public static class UnBlockMoreContact extends CustomSpiceRequest<Integer>
    {
        private String contactsId;

        private Activity activity;

        public UnBlockMoreContact(Activity activity, String contactsId)
        {
            super(Integer.class);
            this.activity = activity;
            this.contactsId = contactsId;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return ContactCaching.unBlockMoreContact(activity, contactsId);
        }
    }
}
