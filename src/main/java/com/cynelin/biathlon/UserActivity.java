package com.cynelin.biathlon;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cynelin.biathlon.data.AdapterUser;
import com.cynelin.biathlon.data.DatabaseHelper;
import com.cynelin.biathlon.graphical.FontManager;

import java.io.IOException;

public class UserActivity extends AppCompatActivity {
    private DatabaseHelper myDb; //database instance
    private Cursor m_cursor;
    private Typeface iconFont; //icons

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        try {
            myDb = new DatabaseHelper(this);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        populateListView();
        iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.activity_user), iconFont); //Sets all icons
        FontManager.markAsIconContainer(findViewById(R.id.listViewUsers), iconFont); //Sets all icons
    }

    /**
     * ID is aliased to _id because Android cursor adapters require a column of that name; name is
     * LASTNAME, a space, then FIRSTNAME. Each call opens a new cursor and adapter and closes the
     * previous cursor.
     */
    private void populateListView() { // Populates listview from database
        // Setup cursor
        if (m_cursor != null) m_cursor.close();
        m_cursor = myDb.getDatabase().rawQuery("SELECT ID _id, LASTNAME || \" \" || FIRSTNAME AS name FROM " +
                "user_table" + " ORDER BY LASTNAME, FIRSTNAME", null);
        // The fields to connect
        String[] from = new String[] {"_id", "name"};
        // The view fields to connect to
        int[] to = new int[] { R.id.user_id, R.id.user_name };

        // Setup the adapter
        AdapterUser adapter = new AdapterUser(
                this, getBaseContext(), R.layout.activity_user_item, m_cursor, from, to);

        // Attachs cursor to listview
        ListView lv = (ListView) findViewById(R.id.listViewUsers);
        lv.setAdapter(adapter);
    }

    public void onClickAddUser(View v) {
        String firstname = ((EditText) findViewById(R.id.user_firstname_add)).getText().toString();
        String lastname =  ((EditText) findViewById(R.id.user_lastname_add)).getText().toString();
        // Length counts the raw text, so spaces count toward the two-character minimum.
        if (firstname.length() < 2 || lastname.length() < 2) { // Save only complete name
            Toast.makeText(getApplicationContext(), R.string.user_uncomplete, Toast.LENGTH_LONG).show();
        }
        else {
            // Insert, then clear the fields, then reread the list so the new user shows up in its
            // sorted place.
            User user = new User();
            user.setFirstname(firstname);
            user.setLastname(lastname);
            // Insert user
            myDb.insertUser(user);
            // Reset input fields
            ((EditText) findViewById(R.id.user_firstname_add)).setText("");
            ((EditText) findViewById(R.id.user_lastname_add)).setText("");
            // Update list view
            populateListView();
        }
    }

    @Override
    protected void onDestroy() {
        m_cursor.close();
        super.onDestroy();
    }
}
