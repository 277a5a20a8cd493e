/*
 * Lists the image files in a "MScopesPro" folder under the public Pictures directory, in reverse
 * name order, one row each with a thumbnail, a share button and a delete button. onCreateView
 * lists the folder once into imageNames, and the adapter wraps that same list object, so every
 * later reload clears and refills it in place and then calls notifyDataSetChanged. onResume
 * repeats the reload only when the static needsRefresh flag has been set elsewhere. Tapping a
 * row's name or thumbnail opens ShowImage and passes only the row's index in this sorted order.
 */
package com.lorvivio.mscopespro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ImageListFragment extends ListFragment {

    /**
     * Subfolder of the shared Pictures directory. It is resolved in onCreateView and only checked
     * there, never created.
     */
    private File imageDir;
    /**
     * Set only when imageDir exists and can be listed. While it is null, nothing is loaded or
     * refreshed.
     */
    private String imagePath;
    /**
     * Bare file names, not paths, sorted in reverse natural order. The adapter displays this same
     * list instance, so every reload must mutate it rather than replace it.
     */
    private ArrayList<String> imageNames;
    private ArrayAdapter<String> imageAdapter;

    /**
     * Set by the dialog's "Don't Ask" button and held only in this field. Once true, delete taps
     * remove files at once for the rest of this fragment instance's life.
     */
    private boolean skipDeleteConfirm = false;

    /**
     * Static so other screens can request a reload without holding this fragment; it is cleared
     * only after onResume() reloads the list.
     */
    public static boolean needsRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_layout, container, false);

        imageDir = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES), "MScopesPro");
       // imagePath stays null when the folder does not exist or cannot be listed, and then no
       // adapter is attached, so the list is empty.
       if (imageDir.exists() && imageDir.list() != null)
            imagePath = imageDir.toString();

        if (imagePath != null) {
            File dirFile = new File(imagePath);
            // File.list returns names in no guaranteed order, hence the sort below. It compares
            // with String.compareTo, so "img9.jpg" comes before "img10.jpg", because '9' is
            // greater than '1' at index 3.
            imageNames = new ArrayList<>(Arrays.asList(dirFile.list()));
            Collections.sort(imageNames, Collections.reverseOrder());
            // The layout id passed here is not used for rows, because getView inflates file_view
            // itself.
            imageAdapter = new ImageAdapter(getActivity().getApplicationContext(),
                    R.layout.image_layout, imageNames);
            setListAdapter(imageAdapter);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A folder that first appears after onCreateView stays unlisted, because imagePath is
        // still null.
        if (needsRefresh && imagePath != null) {
            File dirFile = new File(imagePath);
            ArrayList<String> tempList = new ArrayList<>(Arrays.asList(dirFile.list()));
            // Clearing and refilling keeps the adapter's list instance. Assigning a new list to
            // imageNames would leave the adapter showing the old names.
            imageNames.clear();
            imageNames.addAll(tempList);
            Collections.sort(imageNames, Collections.reverseOrder());
            imageAdapter.notifyDataSetChanged();
            // Cleared only after a reload, so a resume without a request does not touch the disk.
            needsRefresh = false;
        }
    }

    /**
     * Row adapter over imageNames. getView fills each row and binds fresh listeners on every call,
     * so a recycled row always acts on the file it currently shows.
     */
    public class ImageAdapter extends ArrayAdapter<String> {

        public ImageAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are inflated only when the ListView has none to recycle. The holder stored as
            // the tag saves the four findViewById lookups on reuse.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.file_view, parent, false);

                ImageViewHolder viewHolder = new ImageViewHolder();

                viewHolder.filePathView = view.findViewById(R.id.FilePath1);
                viewHolder.thumbnailView = view.findViewById(R.id.Thumbnail1);
                viewHolder.shareButton = view.findViewById(R.id.share_button);
                viewHolder.deleteButton = view.findViewById(R.id.delete_button);

                view.setTag(viewHolder);
            }

            // Disables the list's scrolling drawing cache. It runs on every row bind, not just
            // once.
            getListView().setScrollingCacheEnabled(false);

            // position indexes imageNames directly, which works because that list is the adapter's
            // backing list.
            final String fileName = imageNames.get(position);
            final String filePath = imagePath + "/" + fileName;
            ImageViewHolder viewHolder = (ImageViewHolder) view.getTag();

            if (imageNames.size() > 0) {
                viewHolder.filePathView.setText(fileName);
                // Decodes the full image, then scales and centre-crops it to 80 by 60 pixels. This
                // happens on every bind, with no caching.
                Bitmap myBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath + "/" + fileName), 80, 60);
                viewHolder.thumbnailView.setImageBitmap(myBitmap);
            }

            // position and filePath are final copies taken at this bind, so each listener refers
            // to this row's file.
            viewHolder.filePathView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ShowImage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Sends the index in the reverse-sorted list under "imagePosition", not the
                    // file name.
                    intent.putExtra("imagePosition", position);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            });

            // Does the same as tapping the file name.
            viewHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(),
                            ShowImage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("imagePosition", position);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (imageNames.size() > 0) {
                        File imageFile = new File(filePath);
                        Uri uri = Uri.fromFile(imageFile);
                        Intent intent = new Intent();
                        if (uri != null) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType("image/*");
                            startActivity(intent);
                        }
                    }
                }

            });

            // Both branches relist the whole folder instead of removing one entry, so the list
            // also picks up files changed by other means.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!skipDeleteConfirm) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Delete Image");
                        alert.setMessage("Confirm Delete?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        File file = new File(filePath);
                                        boolean deleted = file.delete();
                                        File dirFile = new File(imagePath);
                                        // The folder is relisted even when delete failed, so a
                                        // file that could not be deleted stays in the list.
                                        ArrayList<String> tempList = new ArrayList<>(Arrays.asList(dirFile.list()));
                                        imageNames.clear();
                                        imageNames.addAll(tempList);
                                        Collections.sort(imageNames, Collections.reverseOrder());
                                        notifyDataSetChanged();
                                        // A toast appears only when delete returned true. A failed
                                        // delete gives no message.
                                        if (deleted)
                                            Toast.makeText(getActivity(), "Image File Deleted", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNeutralButton("Don't Ask", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // "Don't Ask" does not delete the current file. It only
                                        // makes the next delete tap skip this dialog.
                                        skipDeleteConfirm = true;
                                    }
                                });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                    else {
                        //no confirmation
                        File file = new File(filePath);
                        // This path ignores the delete result and shows no toast.
                        file.delete();
                        File dirFile = new File(imagePath);
                        ArrayList<String> tempList = new ArrayList<>(Arrays.asList(dirFile.list()));
                        imageNames.clear();
                        imageNames.addAll(tempList);
                        Collections.sort(imageNames, Collections.reverseOrder());
                        notifyDataSetChanged();
                        notifyDataSetChanged();
                    }

                }
            });
            return view;
        }
        /**
         * Holds a row's four child views, found once when the row is inflated and reached again
         * through the row's tag.
         */
        class ImageViewHolder {

            public TextView filePathView;
            public ImageView thumbnailView;
            public ImageButton shareButton;
            public ImageButton deleteButton;
        }
    }
}
