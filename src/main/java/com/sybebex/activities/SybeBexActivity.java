/*
 * Lets the user pick documents from shared storage and returns their paths to the calling
 * activity. onCreate reads optional limits from the intent and sets up the toolbar and list. It
 * calls loadFiles once read-storage permission is held, or after it is granted in
 * onRequestPermissionsResult. loadFiles queries the media store, keeps files whose path ends with
 * a supported extension, and hands the list to FileAdapter. FileAdapter filters that list by the
 * search text and tracks selection against the count and size limits. The done menu item gathers
 * every selected file from the full list and finishes with the paths in the selectedFilePathArray
 * extra.
 */
package com.sybebex.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.ColorResources;
import app.common.DrawableResources;
import app.common.LayoutResIds;
import app.common.MenuResIds;
import app.common.ViewIds;
import app.common.file.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SybeBexActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Most files that may be selected at once; -1, kept when the maxSelectionLimit extra is
     * absent, means no limit.
     */
    int maxSelection = -1;
    /**
     * Largest selectable file size in bytes, from the sizeLimit extra; -1 means no limit.
     */
    long sizeLimit = -1;
    Toolbar toolbar;
    ActionBar actionBar;
    RecyclerView recyclerView;
    private FileAdapter adapter;
    TextView emptyView;
    Context context;
    /**
     * Full result of loadFiles, shared with the adapter as its unfiltered list; stays null until
     * files load, which the done handler checks.
     */
    List<FileItem> files;


    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    private void loadFiles() {
        files = new ArrayList<>();
        String[] projection = {
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.TITLE,
        };
        String[] supportedFileExtensions;
        // The caller may pass its own suffixes; each is matched with endsWith, case-sensitive, so
        // ".pdf" matches "/docs/report.pdf" but not "report.PDF".
        if (getIntent().hasExtra("supportedFileTypeExtensions") || (getIntent().getExtras() != null && getIntent().getExtras().getStringArray("supportedFileTypeExtensions") != null)) {
            supportedFileExtensions = getIntent().getExtras().getStringArray("supportedFileTypeExtensions");
        } else {
            supportedFileExtensions = new String[]{".pdf", ".ppt", ".pptx", ".xlsx", ".xls", ".doc", ".docx", ".txt"};
        }

        // Queries every file on external storage, newest first, reading only folder name, path,
        // size and title.
        Cursor mediaCursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                null,
                null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        );
        while (mediaCursor.moveToNext()) {
            String path = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            String bucketDisplayName = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
            // Skips files with no folder name or in a hidden folder whose name starts with a dot.
            if (bucketDisplayName == null || bucketDisplayName.startsWith(".")) {
                continue;
            }
            boolean check = false;
            for (String extension : supportedFileExtensions) {
                if (path != null && path.endsWith(extension)) {
                    check = true;
                    break;
                }
            }
            if (check && path != null) {
                files.add(new FileItem(

                                mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE)),
                                (mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))),
                                (mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)))
                        )
                );
            }
        }
        mediaCursor.close();

        if (files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Groups files by extension, ignoring case; Collections.sort is stable, so each group
            // keeps the newest-first order from the query, e.g. with doc and pdf files all doc
            // files come first, each group still by date.
            Collections.sort(files, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem lhs, FileItem rhs) {
                    return lhs.extension.compareToIgnoreCase(rhs.extension);
                }
            });
        }
        // The adapter gets the same list object, so selection flags set through it are seen by the
        // done handler.
        adapter = new FileAdapter(files);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResIds.activity_file_picker);
        // Set before loadFiles and the adapter use it for queries, toasts and size formatting.
        context = this;
        if (getIntent().hasExtra("maxSelectionLimit")) {
            maxSelection = getIntent().getExtras().getInt("maxSelectionLimit");
        }
        if (getIntent().hasExtra("sizeLimit")) {
            sizeLimit = getIntent().getExtras().getLong("sizeLimit");
        }
        toolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Select a Document");
        // Both views must be found before loadFiles runs, since it shows emptyView and sets the
        // recycler's adapter.
        emptyView = (TextView) findViewById(ViewIds.tvNoFileData);
        recyclerView = (RecyclerView) findViewById(ViewIds.rvFiles);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //Setting the default Animator for RecyclerView
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // On API 23 and up a missing permission is requested with code 1, and loading resumes in
        // onRequestPermissionsResult; on older versions nothing is requested.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuResIds.menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Search text reaches onQueryTextChange as it is typed; with submit disabled, filtering
        // happens only on text change.
        SearchView searchView =
                (SearchView) menu.findItem(ViewIds.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.done) {
            hideKeyboard();
            // With nothing loaded, finishes without setResult, so the caller receives
            // RESULT_CANCELED.
            if (files == null || files.size() == 0) {
                finish();
                return true;
            } else {

                List<String> selectedFiles = new ArrayList<String>();
                // Reads the full list, not the filtered one, so files selected before a search
                // narrowed the view are still returned.
                for (FileItem f : files) {
                    if (f.selected) {
                        selectedFiles.add(f.path);
                    }
                }
                String[] selectedFilePathArray = selectedFiles.toArray(new String[selectedFiles.size()]);

                Intent i = new Intent();
                i.putExtra("selectedFilePathArray", selectedFilePathArray);
                setResult(RESULT_OK, i);
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // adapter is null until loadFiles runs, e.g. while the permission prompt is showing.
        if (adapter != null)
            adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the storage request from onCreate; any other code goes to the superclass.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        } else {
            Toast.makeText(context, "Permission to access storage was denied!\n App is not able to get your files!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows filteredItems, the current search result, while items keeps the full list; both hold
     * the same FileItem objects, so toggling selected in a filtered row changes that file in files
     * too.
     */
    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> implements Filterable {
        private List<FileItem> items, filteredItems;
        private FileFilter filter;

        /**
         * Number of files selected now; it changes only through selectFile.
         */
        int selectedCount = 0;

        /**
         * isChecked is the state the tap asks for: true to select, false to unselect. Returns
         * false and leaves the count unchanged when selecting would pass maxSelection or the file
         * is over sizeLimit. E.g. with a limit of 3 and 3 chosen, tapping a fourth file shows a
         * toast, while tapping a chosen file passes and the title becomes "Selected: (2/3)". With
         * maxSelection -1 the count, which never goes below 0, never equals it, so there is no
         * cap.
         */
        boolean selectFile(boolean isChecked, long fileSize) {

            if (selectedCount == maxSelection && isChecked == true) {
                Toast.makeText(context, "You can select up to " + maxSelection + " File(s)", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (sizeLimit != -1 && fileSize > sizeLimit) {
                Toast.makeText(context, "You can't file with size more than " + Formatter.formatShortFileSize(context, sizeLimit), Toast.LENGTH_SHORT).show();
                return false;
            }
            selectedCount = isChecked == true ? (selectedCount + 1) : (selectedCount - 1);
            if (maxSelection == -1) {
                actionBar.setTitle("Selected: " + selectedCount);
            } else {
                actionBar.setTitle("Selected: (" + selectedCount + "/" + maxSelection + ")");
            }

            return true;
        }

        /**
         * <p>Filters the files by name.</p>
         *
         * @see Filter
         * @see android.widget.Filterable#getFilter()
         */
        private class FileFilter extends Filter {

            /**
             * Runs off the UI thread; keeps files whose name contains the text, ignoring case,
             * e.g. "rep" matches "Report". Empty or null text returns the full list itself.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                final FilterResults results = new FilterResults();

                if (constraint != null && constraint.length() > 0) {
                    ArrayList<FileItem> filterList = new ArrayList<FileItem>();
                    for (int i = 0; i < items.size(); i++) {
                        FileItem item = items.get(i);
                        if ((item.fileName.toLowerCase()).contains(constraint.toString().toLowerCase())) {

                            filterList.add(item);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = items.size();
                    results.values = items;

                }
                return results;

            }

            /**
             * Runs on the UI thread and swaps in the result; the cast holds because both the match
             * list and items are ArrayLists.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredItems = (ArrayList<FileItem>) results.values;
                notifyDataSetChanged();

            }
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused, so repeated typing goes through one Filter.
            if (filter == null) {
                filter = new FileFilter();
            }
            return filter;
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        public FileAdapter(List<FileItem> items) {
            this.items = items;
            this.filteredItems = items;
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResIds.row_file, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, int position) {
            FileItem item = filteredItems.get(position);

            // Chooses the icon by an exact, case-sensitive match on the extension without a dot;
            // any other value gets the unknown icon.
            switch (item.extension) {
                case "pdf":
                    holder.icon.setImageResource(DrawableResources.ic_pdf);
                    break;

                case "ppt":
                case "pptx":
                    holder.icon.setImageResource(DrawableResources.ic_ppt);
                    break;

                case "xlsx":
                case "xls":
                    holder.icon.setImageResource(DrawableResources.ic_excel);
                    break;

                case "doc":
                case "docx":
                    holder.icon.setImageResource(DrawableResources.ic_word);
                    break;

                case "txt":
                    holder.icon.setImageResource(DrawableResources.ic_text);
                    break;

                case "jpg":
                case "jpeg":
                case "png":
                case "bmp":
                case "gif":
                    holder.icon.setImageResource(DrawableResources.ic_image);
                    break;

                default:
                    holder.icon.setImageResource(DrawableResources.ic_unkown);
                    break;

            }

            holder.nameText.setText(item.fileName);
            holder.sizeText.setText(Formatter.formatShortFileSize(context, item.size));
            holder.pathText.setText(item.path);

            // Rows are recycled, so the checkbox and background are reset from the item each time;
            // otherwise a row would keep the state of the file it showed before.
            holder.checkBox.setChecked(item.selected);
            holder.itemView.setBackgroundResource(item.selected ? ColorResources.gray : android.R.color.white);
        }

        class FileViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView nameText;
            TextView sizeText;
            TextView pathText;
            AppCompatCheckBox checkBox;

            FileViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(ViewIds.ivFile);
                nameText = (TextView) view.findViewById(ViewIds.tvName);
                sizeText = (TextView) view.findViewById(ViewIds.tvSize);
                pathText = (TextView) view.findViewById(ViewIds.tvPath);
                checkBox = (AppCompatCheckBox) view.findViewById(ViewIds.cbSelect);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There is no position while the row is being removed or the list is
                        // mid-update, so the tap is ignored.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;
                        // Asks selectFile for the opposite of the current state and flips the item
                        // only if it agrees, then updates this row's checkbox and background
                        // directly.
                        if (selectFile(filteredItems.get(getAdapterPosition()).selected == false, filteredItems.get(getAdapterPosition()).size)) {
                            filteredItems.get(getAdapterPosition()).selected = !filteredItems.get(getAdapterPosition()).selected;
                            checkBox.setChecked((filteredItems.get(getAdapterPosition()).selected));
                            v.setBackgroundResource(filteredItems.get(getAdapterPosition()).selected == true ? ColorResources.gray : android.R.color.white);
                        }
                    }
                });
            }
        }
    }
}
