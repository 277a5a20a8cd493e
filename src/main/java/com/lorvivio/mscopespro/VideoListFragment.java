/*
 * Lists the video files in a "MScopesPro" folder under the public Movies directory, in reverse
 * name order, one row each with a frame thumbnail, a share button and a delete button. videoNames
 * is the adapter's own backing list, so onResume and the delete handlers reload it in place and
 * then notify the adapter. The static needsRefresh flag lets other screens ask for that reload on
 * the next resume. Tapping a row's name sends PrePlayVideo the list position, while tapping its
 * thumbnail sends the full file path, so the two taps deliver different extras.
 */
package com.lorvivio.mscopespro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

public class VideoListFragment extends ListFragment {

    /**
     * Subfolder of the shared Movies directory. It is only checked in onCreateView, never created.
     */
    private File videoDir;
    /**
     * Non-null only when videoDir existed and could be listed at onCreateView. Every reload checks
     * it first.
     */
    private String videoPath;
    /**
     * Bare file names in reverse natural order. The adapter wraps this exact list, so it is
     * refilled in place.
     */
    private ArrayList<String> videoNames;
    private ArrayAdapter<String> videoAdapter;
    /**
     * Set by "Don't Ask" and kept only in this field. While it is true, delete taps skip the
     * dialog.
     */
    private boolean skipDeleteConfirm = false;

    /**
     * Static so other screens can ask for a reload without a reference to this fragment; only
     * onResume() clears it, after reloading.
     */
    public static boolean needsRefresh = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //use image list layout for both images and videos
        View view = inflater.inflate(R.layout.image_layout, container, false);

        videoDir = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_MOVIES), "MScopesPro");

        // When the folder is missing or cannot be listed, videoPath stays null, no adapter is set
        // and the list shows nothing.
        if (videoDir.exists() && videoDir.list() != null)
            videoPath = videoDir.toString();

        if (videoPath != null) {
            // Lists videoDir a second time, after the existence check above.
            videoNames = new ArrayList<String>(Arrays.asList(videoDir.list()));
            //java.util.Collections#reverseOrder() to get a comparator
            // that reverses the natural order of a collection
            Collections.sort(videoNames, Collections.reverseOrder());

            // Rows ignore this layout id, because getView inflates file_view itself.
            videoAdapter = new VideoAdapter(getActivity().getApplicationContext(), R.layout.image_layout, videoNames);
            setListAdapter(videoAdapter);

        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs only when requested and only if a folder was found when the view was
        // created.
        if (needsRefresh && videoPath != null) {
            File dirFile = new File(videoPath);
            ArrayList<String> tempList = new ArrayList<>(Arrays.asList(dirFile.list()));
            // Clearing and refilling the same list keeps the adapter in sync. Assigning a new list
            // would not.
            videoNames.clear();
            videoNames.addAll(tempList);
            Collections.sort(videoNames, Collections.reverseOrder());
            videoAdapter.notifyDataSetChanged();
            // Reset only after the reload, so one request causes exactly one reload.
            needsRefresh = false;
        }
    }

    /**
     * Builds each row from videoNames. Listeners are rebound on every getView, so recycled rows
     * act on their current file.
     */
    public class VideoAdapter extends ArrayAdapter<String> {
        public VideoAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when nothing is recycled. The holder tag saves the lookups on reuse.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = layoutInflater.inflate(R.layout.file_view, parent, false);

                VideoViewHolder viewHolder = new VideoViewHolder();

                viewHolder.filePathView = view.findViewById(R.id.FilePath1);
                viewHolder.thumbnailView = view.findViewById(R.id.Thumbnail1);
                viewHolder.shareButton = view.findViewById(R.id.share_button);
                viewHolder.deleteButton = view.findViewById(R.id.delete_button);

                view.setTag(viewHolder);
            }

            // position indexes videoNames directly, the adapter's backing list.
            final String fileName = videoNames.get(position);
            final String filePath = videoPath + "/" + fileName;
            VideoViewHolder viewHolder = (VideoViewHolder) view.getTag();

            viewHolder.filePathView.setText(fileName);
            // Extracts a frame from the file at MICRO_KIND size on every bind, with no cache. When
            // no frame can be extracted, createVideoThumbnail returns null and the ImageView is
            // cleared.
            Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath + "/" + fileName,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
            viewHolder.thumbnailView.setImageBitmap(videoThumb);

            viewHolder.filePathView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // a video is selected, start playback
                    //with the list position as extra
                    Intent intent = new Intent(getActivity().getApplicationContext(), PrePlayVideo.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Sends the index in the reverse-sorted list under "videoPosition".
                    intent.putExtra("videoPosition", position);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            });

            viewHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // a video is selected, start playback
                    //with the full file path as extra
                    Intent intent = new Intent(getActivity().getApplicationContext(), PrePlayVideo.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Sends the absolute path under "videoUri" instead of a position.
                    intent.putExtra("videoUri", filePath);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            });

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File videoFile = new File(filePath);
                    Uri uri = Uri.fromFile(videoFile);

                    Intent intent = new Intent();
                    if (uri != null) {
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("video/*");
                        startActivity(intent);
                    }

                }
            });

            // Either confirms first or, after "Don't Ask", deletes at once. Both paths then relist
            // the whole folder.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!skipDeleteConfirm) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Delete Video");
                        alert.setMessage("Confirm Delete?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        File file = new File(filePath);
                                        boolean deleted = file.delete();

                                        File dirFile = new File(videoPath);
                                        // The folder is relisted whether or not delete succeeded,
                                        // so an undeletable file keeps its row.
                                        ArrayList<String> tempList = new ArrayList<>(Arrays.asList(dirFile.list()));
                                        videoNames.clear();
                                        videoNames.addAll(tempList);
                                        Collections.sort(videoNames, Collections.reverseOrder());
                                        notifyDataSetChanged();
                                        // A toast shows only when delete returned true.
                                        if (deleted)
                                            Toast.makeText(getActivity(), "Video File Deleted", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNeutralButton("Don't Ask", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletes nothing now. It only makes later delete taps
                                        // skip the dialog.
                                        skipDeleteConfirm = true;
                                    }
                                });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                    else {
                        //no confirmation, delete...
                        File file = new File(filePath);
                        // This path ignores the result of delete and gives no feedback.
                        file.delete();
                        File dirFile = new File(videoPath);
                        ArrayList<String> tempList = new ArrayList<>(Arrays.asList(dirFile.list()));
                        videoNames.clear();
                        videoNames.addAll(tempList);
                        Collections.sort(videoNames, Collections.reverseOrder());
                        notifyDataSetChanged();
                    }

                }
            });

            return view;
        }
    }

    /**
     * Declared static, so unlike the image list's holder it keeps no reference to a fragment
     * instance. It caches a row's four views through the row's tag.
     */
    static class VideoViewHolder {
        public TextView filePathView;
        public ImageView thumbnailView;
        public ImageButton shareButton;
        public ImageButton deleteButton;
    }
}
