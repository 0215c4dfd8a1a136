/*
 * Binds each user row from a cursor and handles the row's select and delete buttons. getView moves
 * the shared cursor to the row, tags the row view with the user id and fills the id and name
 * views. Select loads that user through DatabaseHelper, stores it on BiathlonApplication and
 * returns it as UserActivity's result before closing it. Delete only takes the row's content off
 * the screen.
 */
package com.cynelin.biathlon.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cynelin.biathlon.BiathlonApplication;
import com.cynelin.biathlon.R;
import com.cynelin.biathlon.User;
import com.cynelin.biathlon.UserActivity;
import com.cynelin.biathlon.graphical.FontManager;

import java.io.IOException;

public class AdapterUser extends SimpleCursorAdapter {

    private UserActivity userActivity;
    private final Context mContext;
    private final int mLayout;
    private final Cursor mCursor;
    private final int mNameIndex;
    private final int mIdIndex;
    private final LayoutInflater mLayoutInflater;
    private Typeface iconFont;

    public AdapterUser(UserActivity userActivity, Context context, int layout, Cursor cursor, String[] from, int[] to){
        super(context, layout, cursor, from, to, 0);
        this.userActivity = userActivity;
        mContext = context;
        mLayout = layout;
        mCursor = cursor;
        // Column indexes are looked up once, so the cursor must keep these columns for as long as
        // the adapter uses it.
        mNameIndex = cursor.getColumnIndex("name");
        mIdIndex = cursor.getColumnIndex("_id");
        mLayoutInflater = LayoutInflater.from(context);
        iconFont = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All rows share one cursor, so it is moved to this row before any read; every read below
        // depends on this position.
        mCursor.moveToPosition(position);

        // a row whose content its delete button removed is not reused
        if (convertView == null || convertView.findViewById(R.id.BtnSelectUser) == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_user_item, null);
        }

        // the row's tag holds the id of the user shown in it
        convertView.setTag(mCursor.getInt(mIdIndex));

        TextView btnUserSelect = (TextView)convertView.findViewById(R.id.BtnSelectUser);
        btnUserSelect.setTypeface(iconFont);
        TextView btnUserDelete = (TextView)convertView.findViewById(R.id.BtnDeleteUser);
        btnUserDelete.setTypeface(iconFont);

        TextView textViewId = (TextView)convertView.findViewById(R.id.user_id);
        textViewId.setText(mCursor.getString(mIdIndex));
        TextView textViewName = (TextView)convertView.findViewById(R.id.user_name);
        textViewName.setText(mCursor.getString(mNameIndex));

        final Button buttonDelete = (Button)convertView.findViewById(R.id.BtnDeleteUser);
        buttonDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ViewGroup)buttonDelete.getParent().getParent().getParent()).removeView((View)buttonDelete.getParent().getParent());
            }
        });

        final Button buttonSelect = (Button) convertView.findViewById(R.id.BtnSelectUser);
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The id is taken from the tag of the button's grandparent view.
                int id = (Integer) ((ViewGroup)buttonSelect.getParent().getParent()).getTag();

                DatabaseHelper db = null;
                try {
                    db = new DatabaseHelper(mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The chosen user is kept on the application object for other screens and is also
                // returned in the result intent. UserActivity then closes.
                BiathlonApplication application = (BiathlonApplication) mContext.getApplicationContext();
                User user = db.getUser(id);
                application.setUser(user);
                Intent intent = new Intent();
                intent.putExtra("user", user);
                userActivity.setResult(Activity.RESULT_OK, intent);
                userActivity.finish();
            }
        });

        return convertView;
    }
}
