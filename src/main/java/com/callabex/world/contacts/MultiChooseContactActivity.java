/*
 * Lets the user pick several address-book contacts from a searchable list and returns them to the
 * caller. onCreate builds the list view and an empty adapter, then runs an offline spice request
 * for cached contacts. On success the results are kept in allData and shown. Typing or pressing
 * the search key filters through adapter.manageData against allData. The accept button returns the
 * adapter's checked contacts as a parcelable list under "contacts" with RESULT_OK.
 */
package com.callabex.world.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.adapters.AddressContactsMultiChooseAdapter;
import com.callabex.world.chat.caching.robospice.ContactCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.views.pulltorefresh.PullToRefreshBase;
import com.callabex.world.chat.views.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MultiChooseContactActivity extends BaseActivity{

    public AddressContactsMultiChooseAdapter adapter;
    private PullToRefreshListView mainListView;
    /**
     * Holds the full, unfiltered list. It stays empty until the cache request succeeds, so a
     * search before then has nothing to filter.
     */
    private List<ContactFromAddressBook> allData=new ArrayList<ContactFromAddressBook>();
    private EditText etSearch;
    private TextView noItems;

    public static void start(Context c) {
        final Intent intent = new Intent(c, MultiChooseContactActivity.class);
        c.startActivity(intent);
    }

    public static void startFromRecent(Context c) {
        final Intent intent = new Intent(c, MultiChooseContactActivity.class).putExtra("fromRecentFragment",true);
        c.startActivity(intent);
    }
    /**
     * Only the startWithResult variants deliver the accepted selection to the caller's
     * onActivityResult.
     */
    public static void startWithResult(Activity a, int requestCode) {
        final Intent intent = new Intent(a, MultiChooseContactActivity.class);
        a.startActivityForResult(intent, requestCode);
    }

    /**
     * hasEmail travels as the HASMEAIL extra, which onCreate reads and forwards to the contact
     * cache request.
     */
    public static void startWithResult(Activity a, int requestCode, boolean hasEmail) {
        final Intent intent = new Intent(a, MultiChooseContactActivity.class).putExtra("HASMEAIL",hasEmail);
        a.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_contact);
        // The adapter starts with an empty list; data is added only when the cache request
        // succeeds.
        this.adapter=new AddressContactsMultiChooseAdapter(spiceManager,this,new ArrayList<ContactFromAddressBook>(),R.drawable.default_user_image);
        noItems=(TextView) findViewById(R.id.noItems);
        mainListView=(PullToRefreshListView) findViewById(R.id.mainListView);
        // Turning off motion event splitting keeps touches from reaching two list rows at once.
        mainListView.getRefreshableView().setMotionEventSplittingEnabled(false);
        mainListView.setAdapter(adapter);
        // Pull-to-refresh is disabled, so the view serves as a plain list.
        mainListView.setMode(PullToRefreshBase.Mode.DISABLED);
        etSearch=(EditText) findViewById(R.id.etSearchContact);
        etSearch.setOnEditorActionListener(editorActionListener);
        etSearch.addTextChangedListener(textWatacher);

        // Defaults to false when the activity was started without the extra.
        boolean hasEmail=getIntent().getBooleanExtra("HASMEAIL",false);


        ContactCacheSpice.GetData contactSpice=new ContactCacheSpice.GetData(this,offlineSpiceManager,false,true,false,hasEmail);
        offlineSpiceManager.execute(contactSpice, new CustomSpiceListener<List>() {
            @Override
            public void onRequestSuccess(List results) {
                super.onRequestSuccess(results);

                // An empty result shows the no-items label and leaves allData empty. Otherwise the
                // results are appended to allData and handed to the adapter.
                if(results.size()==0){
                    noItems.setVisibility(View.VISIBLE);
                }else{
                    noItems.setVisibility(View.GONE);
                    allData.addAll(results);
                    adapter.addData(allData);
                }
            }
        });

        ImageButton btAccept=(ImageButton) findViewById(R.id.acceptButton);
        btAccept.setOnClickListener(onAcceptClicked);
        btAccept.setVisibility(View.VISIBLE);


        View btBack=findViewById(R.id.goBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume () {
        super.onResume();
        // Passes the activity's current spiceManager to the adapter again on every resume.
        if(adapter!=null){
            adapter.setSpiceManager(spiceManager);
        }
    }



    private View.OnClickListener onAcceptClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent returnData=new Intent();
            // The caller reads the selection back under the "contacts" key.
            returnData.putParcelableArrayListExtra("contacts",adapter.getCheckedContacts());
            setResult(Activity.RESULT_OK, returnData);
            finish();
        }
    };


    private TextWatcher textWatacher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filters on every text change and always passes the full list, so both narrowing and
            // widening the query work.
            adapter.manageData(s.toString(), allData);
        }
    };

    private TextView.OnEditorActionListener editorActionListener=new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(etSearch);
                adapter.manageData(v.getText().toString(), allData);
            }

            // Returning false lets the editor's default action handling go on after filtering.
            return false;
        }
    };

}
