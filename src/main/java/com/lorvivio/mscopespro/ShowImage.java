/*
 * Shows the photos in the MScopesPro folder under the public Pictures directory as swipeable
 * pages, starting at the page index passed by the launching intent, and offers share, edit and
 * delete actions for the page on screen. The file names are read once in onCreate and sorted in
 * reverse order. That one list is shared by the adapter and all three button handlers, which each
 * rebuild the current file's path as folderPath + "/" + name. A delete re-reads the folder into
 * the same list and notifies the adapter, which then rebuilds every page.
 */
package com.lorvivio.mscopespro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ShowImage extends Activity {
	private ExtendedViewPager viewPager;
	private ArrayList<String> imageNames;
	private String folderPath;
	private File folder;
	private ImageButton shareButton,editButton,deleteButton;
	/**
	 * Page to open first, read from the "imagePosition" extra; it keeps its default of 0 when the
	 * intent carries no extras.
	 */
	private int imagePosition;
	/**
	 * Set by the dialog's "Don't Ask" button and held only in this field, so later deletes in this
	 * activity instance skip the confirmation.
	 */
	private boolean skipDeleteConfirm = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);

		folder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MScopesPro");

		folderPath = folder.toString();
		imageNames = new ArrayList<String>(Arrays.asList(folder.list()));
		// Descending string order, so names "a.jpg", "c.jpg", "b.jpg" become c, b, a; every later
		// re-read must sort the same way so that page indexes keep matching.
		Collections.sort(imageNames, Collections.reverseOrder());

		Bundle extras = getIntent().getExtras();

		// Only a toast is shown here; execution continues and the pager opens at page 0.
		if (extras == null) {
			Toast.makeText(ShowImage.this, "Open Image Failed",
					Toast.LENGTH_SHORT).show();
		}else {
			imagePosition = extras.getInt("imagePosition");
		}

		viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(new ImageAdapter());
		// The adapter is set first so the requested index can be checked against a real page
		// count.
		viewPager.setCurrentItem(imagePosition);


		// Share Image
		shareButton = findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Guards against calling get() on an empty list when the folder holds no files.
				if (imageNames.size() != 0) {
					int position = viewPager.getCurrentItem();
					File imageFile = new File(folderPath + "/" + imageNames.get(position));
					Uri uriimg = Uri.fromFile(imageFile);

					Intent sharingIntent = new Intent();
					if (uriimg != null) {	        	    
						sharingIntent.setAction(Intent.ACTION_SEND);
						sharingIntent.putExtra(Intent.EXTRA_STREAM, uriimg);
						sharingIntent.setType("image/*");

						startActivity(sharingIntent);                
					}
				} else {
					Toast.makeText(ShowImage.this, "No Image File",
							Toast.LENGTH_SHORT).show();
				}
			}
		});   
		// Edit Image
		editButton = findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				if (imageNames.size() != 0) {
					int position = viewPager.getCurrentItem();
					File imageFile = new File(folderPath + "/" + imageNames.get(position));
					Uri uriimg = Uri.fromFile(imageFile);

					Intent editIntent = new Intent();
					if (uriimg != null) {
						editIntent.setAction(Intent.ACTION_EDIT);
						// Data and type are set in one call because Intent.setType clears the data
						// and setData clears the type.
						editIntent.setDataAndType(uriimg, "image/*");

						startActivity(editIntent); 
						
					}
				} else {
					Toast.makeText(ShowImage.this, "No Image File",
							Toast.LENGTH_SHORT).show();
				}		

			}
		});
		// Delete Image
		deleteButton = findViewById(R.id.delete_button1);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (imageNames.size() != 0) {

					// Read when Delete is pressed and made final so the dialog listener deletes
					// that page even if the user swipes before answering.
					final int position = viewPager.getCurrentItem();

					if(!skipDeleteConfirm){
	        		AlertDialog.Builder builder = new AlertDialog.Builder(ShowImage.this);

	        		builder.setTitle("Delete Image");
	        	    builder.setMessage("Confirm Delete?").setCancelable(false)
	        	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        	               public void onClick(DialogInterface dialog, int id) {
	        	                   //Yes Delete the file at position

	        	            	File f = new File(folderPath + "/"
	        	    					+ imageNames.get(position));
	        	            	f.delete();
	        	            	
	        	            	// Update list with the new files in the folder                
	        	                    File folder = new File(folderPath);
	        	                    // The list is rebuilt from the folder's actual contents rather
	        	                    // than by removing one entry, so it matches whatever remains
	        	                    // on disk.
	        	                    ArrayList<String> directoryContents = new ArrayList<String>(                    
	        	                            Arrays.asList(folder.list()));       
	        	                    imageNames.clear();
	        	                    imageNames.addAll(directoryContents); 
	        	                    Collections.sort(imageNames, Collections.reverseOrder());
	        	                    
	        	                    // Since getItemPosition returns POSITION_NONE, this makes the
	        	                    // pager drop and re-create all of its pages from the updated
	        	                    // list.
	        	                    viewPager.getAdapter().notifyDataSetChanged();
	        	                    // Flags the list screen so it knows to reload the folder.
	        	                    ImageListFragment.needsRefresh = true;
	        	                    
	        	                    
	        	                }
	        	           })
	        	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        	               public void onClick(DialogInterface dialog, int id) {
	        	                    dialog.cancel();
	        	               }
	        	           })
							.setNeutralButton("Don't Ask", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// This button only turns the confirmation off; it does not
									// delete the image on screen.
									skipDeleteConfirm = true;
								}
							});
	        	    
	        	    
	        	    AlertDialog alert = builder.create();
	        	    alert.show();
					}
					else{
						// Same steps as the dialog's "Yes" path, without asking first.
						File f = new File(folderPath + "/"
								+ imageNames.get(position));
						f.delete();

						// Update list with the new files in the folder
						File folder = new File(folderPath);
						ArrayList<String> directoryContents = new ArrayList<String>(
								Arrays.asList(folder.list()));
						imageNames.clear();
						imageNames.addAll(directoryContents);
						Collections.sort(imageNames, Collections.reverseOrder());

						viewPager.getAdapter().notifyDataSetChanged();
						ImageListFragment.needsRefresh = true;
					}

				}else {
					Toast.makeText(ShowImage.this, "No Image File",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Pages are backed directly by imageNames, so the page count and content follow whatever that
	 * list holds at the time.
	 */
	private class ImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageNames.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Decodes the whole file with default options; BitmapFactory returns null when the
			// file cannot be decoded.
			Bitmap bitmap = BitmapFactory.decodeFile(folderPath + "/"
					+ imageNames.get(position));
			Scrollable pageView = new Scrollable(container.getContext());
			pageView.setImageBitmap(bitmap);
			// The page view itself is returned as the key object, which isViewFromObject matches
			// by identity.
			container.addView(pageView, 0);

			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			ImageView view = (ImageView) object;
			// Removes the view that instantiateItem returned for this page.
			pager.removeView(view);
		}

		@Override
		public int getItemPosition(Object object) {
			// Tells the pager that no existing page keeps its position, so notifyDataSetChanged
			// recreates every page after a delete.
			return POSITION_NONE;
		}
	}
}
