/*
 * One gallery album: its photos and videos in a two-column grid. Opened from GalleryFragment
 * (category_id, category_name) and from a "gallery_inner" push (plus startMainActivity). When
 * GalleryFragment forwards shared content (intent action and type with ParcelableExtra,
 * ParcelableArrayListExtra or YouTubeLink), the shared images are uploaded into the album, or the
 * YouTube link is added to it, before the album is loaded. An album that gained items returns
 * RESULT_OK, so the album list reloads.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.GalleryAdapter;
import com.brirotro.edu.beans.GalleryCategory;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.FileUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * onCreate takes one of three paths: addYouTubeLink, the uploadNext chain, or loadImages alone.
 * The first two call loadImages when they finish, after success or failure alike.
 */
public class GalleryInnerActivity extends BaseAppCompatActivity {
    /**
     * Checked to be non-empty in onCreate. Uploads send it as a text part, the YouTube request as
     * a JSON string, and loadImages as an int through Integer.parseInt.
     */
    private String categoryId;
    /**
     * The adapter is built on this list, so loadImages clears and refills this same instance and
     * then notifies; swapping in a new list would leave the adapter showing the old one.
     */
    private List<GalleryCategory> items = new ArrayList<>();
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private TextView noRecordText;
    /**
     * Shared images still waiting to be uploaded, one request at a time.
     */
    private List<Uri> pendingUploads = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_inner);
        ApiClient.getInstance().createService();

        setToolbarTitle(getIntent().getStringExtra("category_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        categoryId = getIntent().getStringExtra("category_id");
        if (TextUtils.isEmpty(categoryId)) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new GalleryAdapter(this, items, null);
        recyclerView.setAdapter(adapter);

        // When offline, nothing is requested: no upload, no link and no load, and the grid stays
        // empty.
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(this);
            return;
        }

        Intent intent = getIntent();
        // Shared content is only considered when both action and type are set; an intent without
        // them goes straight to loadImages.
        if (!TextUtils.isEmpty(intent.getAction()) && !TextUtils.isEmpty(intent.getType())) {
            // A YouTube link wins: any shared images in the same intent are ignored.
            if (!TextUtils.isEmpty(intent.getStringExtra("YouTubeLink"))) {
                addYouTubeLink(intent.getStringExtra("YouTubeLink"));
                return;
            }
            Parcelable single = intent.getParcelableExtra("ParcelableExtra");
            // instanceof is false for null, so a missing extra adds nothing, and any parcelable
            // that is not a Uri is dropped the same way.
            if (single instanceof Uri) {
                pendingUploads.add((Uri) single);
            }
            // The single extra is queued first and the list after it, so uploads follow that
            // order.
            ArrayList<Parcelable> several = intent.getParcelableArrayListExtra("ParcelableArrayListExtra");
            if (several != null) {
                for (Parcelable parcelable : several) {
                    if (parcelable instanceof Uri) {
                        pendingUploads.add((Uri) parcelable);
                    }
                }
            }
        }
        if (!pendingUploads.isEmpty()) {
            uploadNext();
        } else {
            loadImages();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Opened from a push, back goes to the album list instead of leaving the app.
        if (getIntent().getBooleanExtra("startMainActivity", false)) {
            Intent intent = new Intent(this, SuperActivity.class);
            intent.putExtra("menu_name", 19);
            intent.putExtra("showDashboard", true);
            startActivity(intent);
            // Finishing removes this screen, so going back from SuperActivity does not return
            // here.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void loadImages() {
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchGalleryImages(userData.token, Integer.parseInt(categoryId)).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    // The list is cleared before the status check, so a non-ok reply leaves the
                    // grid empty and shows the server's message in its place.
                    items.clear();
                    if (root.getString("status").equalsIgnoreCase("ok")) {
                        // data is read back as a JSON string and parsed by Gson into a list of
                        // GalleryCategory.
                        List<GalleryCategory> images = new Gson().fromJson(root.getString("data"), new TypeToken<List<GalleryCategory>>() {
                        }.getType());
                        items.addAll(images);
                    } else {
                        noRecordText.setText(root.getString("messages"));
                    }
                    adapter.notifyDataSetChanged();
                    // After a parsed reply exactly one of the grid and the empty text is visible.
                    recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    noRecordText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a parse failure the list may already be cleared, so the adapter is still
                    // told to refresh; the visibility of the grid and the text is left as it was.
                    adapter.notifyDataSetChanged();
                    Toast.makeText(GalleryInnerActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() reports true, nothing changes on screen.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                // A final failure hides the grid behind the server error text; items keeps its
                // contents.
                noRecordText.setText(R.string.server_error);
                recyclerView.setVisibility(View.GONE);
                noRecordText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uploads the first pending image; each reply starts the next one, and the album is loaded
     * once none are left.
     */
    private void uploadNext() {
        if (pendingUploads.isEmpty()) {
            loadImages();
            return;
        }
        // remove(0) takes images in the order they were queued and shrinks the list before the
        // request, so each image is tried once.
        Uri uri = pendingUploads.remove(0);
        MultipartBody.Part imagePart;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The whole image is read into memory, 8192 bytes at a time, before the request body
            // is built.
            while ((read = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
            String type = getContentResolver().getType(uri);
            RequestBody imageBody = RequestBody.create(MediaType.parse(type == null ? "image/*" : type), bytes.toByteArray());
            imagePart = MultipartBody.Part.createFormData("image", FileUtils.getFileName(this, uri), imageBody);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.gallery_toast_image_unreadable, Toast.LENGTH_SHORT).show();
            // An unreadable image is skipped with a toast and the chain moves on, ending in
            // loadImages once the list is empty. Example: with three queued images where the
            // second cannot be opened, the first is uploaded, the second shows the toast, the
            // third is uploaded, and then the album loads.
            uploadNext();
            return;
        }

        loadingDialog.show();
        ApiClient.getInstance().getService().uploadGalleryImages(userData.token,
                RequestBody.create(MediaType.parse("text/plain"), categoryId), imagePart).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    if (root.getString("status").equalsIgnoreCase("ok")) {
                        // One ok upload is enough to return RESULT_OK, even if later uploads fail.
                        setResult(Activity.RESULT_OK);
                    } else {
                        Toast.makeText(GalleryInnerActivity.this, root.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(GalleryInnerActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
                // The next upload starts after any reply, parsed or not, so one failed image does
                // not stop the rest.
                uploadNext();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() reports true, the chain waits and the dialog stays up; only
                // the final failure moves on to the next image.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(GalleryInnerActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                uploadNext();
            }
        });
    }

    private void addYouTubeLink(String link) {
        RequestBody body;
        try {
            JSONObject object = new JSONObject();
            object.put("category_id", categoryId);
            object.put("youtube_link", link);
            body = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            // Even when the body cannot be built, the album is still loaded.
            loadImages();
            return;
        }

        loadingDialog.show();
        ApiClient.getInstance().getService().postGalleryImage(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    // messages is shown for every parsed reply; only status ok sets RESULT_OK.
                    Toast.makeText(GalleryInnerActivity.this, root.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (root.getString("status").equalsIgnoreCase("ok")) {
                        setResult(Activity.RESULT_OK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(GalleryInnerActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
                // The album loads after the reply whatever its status, so an added link appears in
                // the grid without a manual refresh.
                loadImages();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(GalleryInnerActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                // After the final failure the album still loads with what the server already
                // holds.
                loadImages();
            }
        });
    }
}
