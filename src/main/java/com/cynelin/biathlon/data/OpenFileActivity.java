/*
 * Lets the user pick an athlete and shows that athlete's stored biathlon files, then uploads a
 * report of the checked files, and also browses the app's data files folder. onCreate fills the
 * user spinner from DatabaseHelper and keeps a position-to-id map beside it. Each spinner
 * selection runs showFilesUser, which loads that user's files into a new AdapterFile and applies
 * the trash preference. The report button reads the checked ids back from that adapter, loads a
 * FilePdf for each, and hands the list to Upload.uploadReport. The static instance field points at
 * the live activity while it exists.
 */
package com.cynelin.biathlon.data;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cynelin.biathlon.FileBiathlon;
import com.cynelin.biathlon.FilePdf;
import com.cynelin.biathlon.R;
import com.cynelin.biathlon.User;
import com.cynelin.biathlon.server.Upload;
import com.cynelin.biathlon.settings.OptionsDatabase;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class OpenFileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Rows shown in LvList: directory names with a trailing "/" come first, then file names.
	 * setCurrentPath rebuilds the list.
	 */
	ArrayList<String> listItems = new ArrayList<String>();
	/**
	 * Directory now listed, always ending in "/", because onItemClick appends row names straight
	 * onto it.
	 */
	String currentPath = null;
	/**
	 * Set only when a row without a trailing "/" is tapped. Directory taps leave it unchanged.
	 */
	String selectedFilePath = null;
	String selectedFileName = null; 
	/**
	 * Null until showFilesUser has run once. showTrash and the report button both read it.
	 */
	AdapterFile myAdapter;

	Button BtnOK;
	Button BtnCancel;
	Button BtnReport;
	
	ArrayAdapter<String> adapter;
	ListView LvList;
	
	Spinner spinnerUsers;
	HashMap<Integer, Integer> spinnerMap;

	/**
	 * Holds the most recently created instance; it is set in onCreate and cleared when that
	 * instance is destroyed.
	 */
	public static OpenFileActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	  
		setContentView(R.layout.activity_open_file);
		
		// Set before the try, so it is stored even when the rest of setup fails.
		instance = this;
		
		try {
			
			LvList = (ListView) findViewById(R.id.LvList);
			BtnCancel = (Button) findViewById(R.id.BtnCancel);
			BtnReport = (Button) findViewById(R.id.BtnDatabaseReport);


			spinnerUsers = (Spinner)findViewById(R.id.spinnerUsers);
			// Every selection, including the first one the Spinner reports once its adapter is
			// set, reloads the file list for that user.
			spinnerUsers.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {			
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						
						showFilesUser();
					  }
		
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
	   			});
			
			// A failure here, such as an IOException from DatabaseHelper, falls to the catch
			// below, which shows a toast.
			DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());
			
			List<User> users = dbHelper.getUsers();
			String[] userNames = new String[users.size()];
			// Maps spinner position to user id; both come from the same pass over users, so
			// position i always names user users[i].
			spinnerMap = new HashMap<Integer, Integer>();
			
			for (int i = 0; i < users.size(); i++) {
				spinnerMap.put(i, users.get(i).getId()); 
				userNames[i] = users.get(i).getLastname() + " " + users.get(i).getFirstname();
			}
			
			// This local adapter is separate from the field of the same name, which setCurrentPath
			// uses for LvList.
			ArrayAdapter<String> adapter= new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, userNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerUsers.setAdapter(adapter);
			
			LvList.setOnItemClickListener(this);
			
			BtnCancel.setOnClickListener(this);
			BtnReport.setOnClickListener(this);

			// Creates the files folder under the data path if it is absent, so the listing below
			// has a directory to read.
			String filesPath = MeasureFile.getPathData(this) + "/files/";
			new File(filesPath).mkdirs();
			setCurrentPath(filesPath);
		}
		catch (Exception Ex) {
			Toast.makeText(this, "Error in OpenFileActivity.onCreate: " + Ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
    
	}


	
	/**
	 * Lists the direct children of path. Directories come first with "/" added, then files, each
	 * group sorted without regard to case, and LvList gets a fresh adapter. For example, children
	 * "b.txt", "A" and "a.csv" become "A/", "a.csv", "b.txt".
	 */
	void setCurrentPath(String path) {   
 	  ArrayList<String> temp_dir = new ArrayList<String>();
 	  ArrayList<String> temp_files = new ArrayList<String>();
 	  currentPath = path;
		
	  File f = new File(path);		
	  File[] files = f.listFiles();
	  
	  for(int i = 0; i < files.length; i++)	{
		  File file = files[i];
		
          // An entry that is neither a directory nor a plain file is left out.
          if( file.isDirectory() )
              temp_dir.add( file.getName() );
          else 
          	if( file.isFile() )
          	  temp_files.add( file.getName() );
	  }
	  
	  Collections.sort(temp_dir, new Comparator<String>()
	  {
	      public int compare(String f1, String f2) {
	          return f1.compareToIgnoreCase( f2 );
	      }
	  });

	  Collections.sort(temp_files, new Comparator<String>()
	  {
	      public int compare(String f1, String f2) {
	          return f1.compareToIgnoreCase( f2 );
	      }
	  });		
	  
	  // Cleared first, so rows from the previous folder do not remain.
	  listItems.clear();

	  for (int i = 0; i < temp_dir.size(); i++)
      listItems.add( temp_dir.get(i) + "/" );
	  
	  for (int i = 0; i < temp_files.size(); i++)
		  listItems.add( temp_files.get(i) );		  
	  
	  adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);		                      
    adapter.notifyDataSetChanged();
		LvList.setAdapter(adapter);
  }



  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Looks up the database id for the selected spinner position and loads that user's files. On an
   * IOException or ParseException the empty list stays, so an empty adapter is shown. The trash
   * preference defaults to false and the language to "DE".
   */
  private void showFilesUser() {
		Integer currentID = spinnerMap.get(spinnerUsers.getSelectedItemPosition());

		List<FileBiathlon> files = new ArrayList<FileBiathlon>();
		
		try {
			DatabaseHelper dbhelper = new DatabaseHelper(getBaseContext());
			files = dbhelper.loadFilesBiathlon(currentID); 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);	
		boolean showTrash = sharedPref.getBoolean("checkboxDatabaseShowTrash", false);
		String applanguage = sharedPref.getString("app_language", "DE");
		
		myAdapter = new AdapterFile(this, getBaseContext(), R.layout.activity_file_item, files, applanguage);
		ListView listView = (ListView)findViewById(R.id.listViewFiles);
		listView.setAdapter(myAdapter);
		// Applied after the new adapter is set, so the preference reaches the adapter that is
		// shown.
		showTrash(showTrash);
}

  /**
   * Sets the adapter's trash flag and redraws the list. myAdapter must already exist.
   */
  public void showTrash (Boolean show) {
	  
		myAdapter.showTrash = show;
		myAdapter.notifyDataSetChanged();
  }
  
	@Override
	public void onClick(View view) {

		// Only the report and cancel buttons register this listener.
		int id = view.getId();

		if ( id == R.id.BtnDatabaseReport) {
			
			DatabaseHelper dbHelper = null;
			try {
				dbHelper = new DatabaseHelper(getBaseContext());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			List<FilePdf> files = new ArrayList<FilePdf>();
			// The adapter keeps the checked files, also those of rows that are not on the screen.
			for (int i = 0; i < myAdapter.getCount(); i++) {
			  FileBiathlon file = myAdapter.getItem(i);
			  
			  // checkedIds holds file ids, so matching rows are gathered in adapter order.
			  if (myAdapter.checkedIds.contains(file.getId())) {
					System.out.println(file.getFilename());

					// A file whose PDF data fails to parse is left out, and the other checked
					// files still go.
					try {
						files.add(dbHelper.getFilePdf(file.getId()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
			 }
			}
			
			try {
				// Runs even when nothing is checked, in which case the list passed on is empty.
				uploadFiles(files);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		else if ( id == R.id.BtnCancel) {

			this.finish();
		}
	}
	

  @Override
  protected void onDestroy() {
    // Clears the field only if it still points here, so an older instance being destroyed cannot
    // wipe a newer one.
    if (instance == this) instance = null;
    super.onDestroy();
  }


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// Rows are the strings from listItems, and a trailing "/" marks a directory. For example,
		// currentPath ".../files/" and row "runs/" give ".../files/runs/".
		String item = (String) parent.getItemAtPosition(position);
		if (item.endsWith("/")) {
			setCurrentPath(currentPath + item);
		}
		else {
			// Tapping a file only records it and shows its name in brackets in the title.
			selectedFilePath = currentPath + item;
			selectedFileName = item;
      setTitle( this.getResources().getString(R.string.title_activity_open_file) + "[" + item + "]");
		}
	}	
	
  
	/**
	 * Passes this activity as the context together with the collected files.
	 */
	void uploadFiles(List<FilePdf> files) throws IOException, JSONException {

		Upload.uploadReport(OpenFileActivity.this, files);
	}
	
	
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      // Handle item selection
	      if (item.getItemId() == R.id.menu_option_database) {
	     		Intent intent = new Intent(this, OptionsDatabase.class);
	    		startActivity(intent);
	      }
	      // Returns true for every item, so all menu selections count as handled here.
	      return true;
	   }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_options_database, menu);
	    return true;
	}
	
	

}
