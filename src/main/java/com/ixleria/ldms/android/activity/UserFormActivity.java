/*
 * Runs one form for both new-account registration and profile editing, choosing the mode once in
 * onCreate from whether App.USER is set. onCreate builds the views, fills the interest spinner and
 * the two built-in avatars from the home service metadata, and prefills the fields when editing.
 * At most one avatar ImageView is selected at a time; it is tracked by selectedAvatarView, marked
 * with a border, and its id survives recreation through the saved bundle. The upload context menu
 * fetches a camera or gallery picture into the uploaded view. attemptRegistration validates the
 * form, turns the avatar selection into either a key or inline image data, and then calls register
 * (followed by login) or updateProfile.
 */
package com.ixleria.ldms.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.spinner.SpinnerAdapter;
import com.ixleria.ldms.android.adapter.spinner.SpinnerItem;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.model.user.FormErrorsWrapper;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.common.RequestQueue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.utils.ImageUtils;
import com.ixleria.ldms.android.view.CustomNetworkImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UserFormActivity extends BaseActivity{

    private final static String EMAIL_REGEX = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    private EditText fullNameView;

    private AutoCompleteTextView emailView;
    private EditText usernameView;
    private EditText passwordView;
    private EditText currentPasswordView;

    private EditText confirmPasswordView;

    private CustomNetworkImageView uploadedImageView;
    private NetworkImageView femaleImageView;
    private NetworkImageView maleImageView;

    private Spinner interestSpinner;

    /**
     * Null selects registration mode. It is copied from App.USER in onCreate and drives the title,
     * button text, password header, username editability and the password rules.
     */
    private User user = null;

    /**
     * Taken from the metadata avatar list, with entry 0 as male and entry 1 as female. Their keys
     * are what gets sent when either built-in view is selected.
     */
    private ItemValue maleImage;
    private ItemValue femaleImage;
    /**
     * The server-side avatar shown in the uploaded view when the user's avatar matches neither
     * built-in one. It is reset to null once a local picture replaces it, and that null is what
     * makes attemptRegistration send image data instead of a key.
     */
    private ItemValue uploadedImage;

    private static final String SELECTED_IMAGE_VIEW = "selected_image_view";
    /**
     * The view currently drawn with the border. Null means no avatar has been chosen yet.
     */
    private ImageView selectedAvatarView;

    /**
     * Request codes that let onActivityResult tell camera results from gallery results.
     */
    private static final int GALLERY_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_form_activity);
        user = App.USER;

        // The default View.NO_ID means no view id was saved. setContentView has already run, so
        // findViewById can resolve the saved id before initViews.
        if (savedInstanceState != null && savedInstanceState.getInt(SELECTED_IMAGE_VIEW, View.NO_ID) > 0){
            selectedAvatarView = (ImageView) findViewById(savedInstanceState.getInt(SELECTED_IMAGE_VIEW, View.NO_ID));
            selectedAvatarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gender_image_view_border));
        }

        getActionBar().setTitle(user != null ? R.string.edit_profile : R.string.register);
        // Order matters here: initViews must resolve the views before listeners are attached, and
        // setUpImageViews must load maleImage and femaleImage before setViewParameters compares
        // keys against them and fires click listeners. In registration mode the uploaded view
        // stays hidden until a picture arrives.
        initViews();
        setUpInterestsSpinner();
        setUpImageViews();
        if (user != null) setViewParameters(); else uploadedImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the view id is stored. When nothing is selected no key is written, so onCreate
        // reads its default instead.
        if (selectedAvatarView != null) outState.putInt(SELECTED_IMAGE_VIEW, selectedAvatarView.getId());
    }

    private void initViews() {
        emailView = (AutoCompleteTextView) findViewById(R.id.user_form_email);

        usernameView = (EditText) findViewById(R.id.user_form_username);

        TextView passwordHeaderView = (TextView)findViewById(R.id.password_header_view);
        passwordHeaderView.setText(user != null ? R.string.change_password : R.string.password);

        currentPasswordView = (EditText)findViewById(R.id.user_form_current_password);
        if (user != null) {
            // Removing the key listener stops typing, so the username cannot be changed when
            // editing.
            usernameView.setKeyListener(null);
            currentPasswordView.setVisibility(View.VISIBLE);
        }

        passwordView = (EditText) findViewById(R.id.user_form_password);
        confirmPasswordView = (EditText) findViewById(R.id.user_form_password_confirm);
        maleImageView = (NetworkImageView) findViewById(R.id.male_image);
        femaleImageView = (NetworkImageView) findViewById(R.id.female_image);

        uploadedImageView = (CustomNetworkImageView) findViewById(R.id.uploaded_image);

        fullNameView = (EditText) findViewById(R.id.user_form_name_surname);

        Button registerButton = (Button) findViewById(R.id.user_form_button);
        registerButton.setText(user != null ? R.string.save : R.string.register);
        // Registering the button lets onUploadClick's openContextMenu show the camera or gallery
        // menu built in onCreateContextMenu.
        registerForContextMenu((ImageButton)findViewById(R.id.upload_button));
    }

    private void setUpImageViews(){
        maleImageView.setOnClickListener(getImageViewClickListener(maleImageView));
        femaleImageView.setOnClickListener(getImageViewClickListener(femaleImageView));

        uploadedImageView.setOnClickListener(getImageViewClickListener(uploadedImageView));

        MetaData metaData = ClientAPI.getHomeService().getMetaData();
        maleImage = metaData.getAvatars().get(0);
        femaleImage = metaData.getAvatars().get(1);

        maleImageView.setImageUrl(maleImage.getValue(), RequestQueue.getInstance(this).getImageLoader());
        femaleImageView.setImageUrl(femaleImage.getValue(), RequestQueue.getInstance(this).getImageLoader());
    }

    /**
     * Builds the listener that moves the border. Clicking the already selected view does nothing;
     * otherwise the clicked view gets the border, the previous one loses it, and the clicked view
     * becomes the selection used later by attemptRegistration.
     */
    private View.OnClickListener getImageViewClickListener(final ImageView imageView){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageView == selectedAvatarView) return;

                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gender_image_view_border));
                if (selectedAvatarView != null){
                    selectedAvatarView.setBackgroundDrawable(null);
                }

                selectedAvatarView = imageView;
            }
        };
    }

    private void setViewParameters(){
        fullNameView.setText(user.getFullName());

        emailView.setText(user.getMail());
        // The username is taken from App.username rather than from the user object.
        usernameView.setText(App.username);
        passwordView.setHint(getString(R.string.new_password));

        // An avatar whose key matches neither built-in image is shown in the uploaded view.
        // performClick runs the click listener, so that view also becomes the selected one with a
        // border, unless a selection was restored from saved state.
        if (user.getAvatar() != null &&
                !user.getAvatar().getKey().equals(maleImage.getKey()) &&
                !user.getAvatar().getKey().equals(femaleImage.getKey())){
            uploadedImageView.setVisibility(View.VISIBLE);
            uploadedImageView.setImageUrl(user.getAvatar().getValue(), RequestQueue.getInstance(this).getImageLoader());
            uploadedImage = user.getAvatar();
            if (selectedAvatarView == null) uploadedImageView.performClick();

        }
        else if (user.getAvatar() != null && selectedAvatarView == null) {
            // The two key checks are separate ifs. Each performClick goes through the listener, so
            // the matching built-in view becomes selected and bordered.
            if (user.getAvatar().getKey().equals(maleImage.getKey())){
                maleImageView.performClick();
            }
            if (user.getAvatar().getKey().equals(femaleImage.getKey())){
                femaleImageView.performClick();
            }
        }
    }

    private void setUpInterestsSpinner() {
        interestSpinner = (Spinner) findViewById(R.id.interests_spinner);
        // The adapter starts empty with the interest label and is then filled from metadata in
        // list order.
        SpinnerAdapter interestsSpinnerAdapter = new SpinnerAdapter(this, getLayoutInflater(), new ArrayList<SpinnerItem>(), getResources().getString(R.string.interest), R.color.white);
        interestsSpinnerAdapter.setWrapContentHeight(true);
        interestSpinner.setAdapter(interestsSpinnerAdapter);
        MetaData metaData = ClientAPI.getHomeService().getMetaData();
        for (ItemValue value : metaData.getInterests()) {
            interestsSpinnerAdapter.add(new SpinnerItem(value.getKey(), value.getValue()));
        }

        if (App.USER != null && App.USER.getInterest() != null) {
            for (int i = 0; i < metaData.getInterests().size(); i++) {
                ItemValue value = metaData.getInterests().get(i);
                // Spinner positions are offset by one from metadata indexes, so an interest at
                // index 2 is selected at position 3. The loop does not stop early, so if a key
                // appears twice the later match wins.
                if (App.USER.getInterest().equals(value.getKey())) interestSpinner.setSelection(i + 1);
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not read.
     */
    public void attemptRegistration(View view){
        resetViewErrors();
        if (isFormValid()){
            App.hideKeyboard(this);
            final String username = usernameView.getText().toString();
            final String password = passwordView.getText().toString();
            final String email = emailView.getText().toString();
            final String fullName = fullNameView.getText().toString();
            // The selected SpinnerItem's id is sent as the interest. It is null only when the
            // spinner has no selected item.
            final String interest = interestSpinner.getSelectedItem() != null ? ((SpinnerItem)interestSpinner.getSelectedItem()).getId() : null;

            String avatarKey = null;
            String avatarData = null;

            // Traced cases: a built-in view sends that image's key. If uploadedImage is null, the
            // selected view's drawable is sent as thumbnail data, or nothing if no view is
            // selected. Otherwise the existing uploaded key is sent, which also happens when no
            // view is selected at all.
            if (selectedAvatarView == maleImageView) avatarKey = maleImage.getKey();
            else if (selectedAvatarView == femaleImageView) avatarKey = femaleImage.getKey();
            else if (uploadedImage == null) {
                Drawable drawable = selectedAvatarView != null ? selectedAvatarView.getDrawable() : null;
                avatarData = selectedAvatarView != null ? ImageUtils.getDrawableThumbnailData(drawable) : null;
            }
            else avatarKey = uploadedImage.getKey();

            // Updating the profile sends no username, since that field is read-only in edit mode.
            if (user == null) register(username, password, email, fullName, interest, avatarData, avatarKey);
            else updateProfile(password, email, fullName, interest, avatarData, avatarKey);
        }
    }

    private void updateProfile(final String password, final String email, final String fullName, final String interest, final String avatarData, final String avatarKey) {
        ClientAPI.getUserService().updateProfile(this, password, email, fullName, interest, avatarKey, avatarData, new ServiceCallback<User>() {
            @Override
            public void onResponse(User response, Meta meta) {
                // The form password is passed along even when empty, as it is when only other
                // fields changed. The remaining values come from the server response, and the
                // activity then closes.
                App.onUpdateProfile(password, response.getMail(), response.getFullName(), response.getInterest(), response.getAvatar(), getApplication());
                finish();
            }

            @Override
            public void onError(ServiceException e) {
                // A missing exception or missing code cannot be switched on, so a generic error
                // toast is shown instead.
                if (e == null || (e != null && e.getCode() == null)) {
                    new CustomToast(UserFormActivity.this, -1, R.string.unknown_error);
                    return;
                }

                // Authentication-type codes end the session: the user is told to log in, logged
                // out, and the form is closed. Any other code falls through to ServiceCallback's
                // own onError handling.
                switch (e.getCode()) {
                    case UNAUTHORIZED:
                    case FORBIDDEN:
                    case NOT_ACCEPTABLE: {
                        new CustomToast(UserFormActivity.this, -1, R.string.please_login, false);
                        App.onLogout(UserFormActivity.this);
                        UserFormActivity.this.finish();
                        break;
                    }
                    default:
                        super.onError(e);
                }
            }
        });
    }

    private void register(final String userName, final String pass, String email, String fullName, String interest, String avatarData, String avatarKey){
        ClientAPI.getUserService().register(this, userName, pass, email, fullName, interest, avatarKey, avatarData, new ServiceCallback<User>() {
            @Override
            public void onResponse(User response, Meta meta) {
                // A successful registration immediately logs in with the same credentials, and the
                // toast tells the user a login is being attempted.
                login(userName, pass);
                new CustomToast(UserFormActivity.this, -1, R.string.register_success_attempting_login, false);
            }

            @Override
            public void onError(ServiceException e) {
                // NOT_ACCEPTABLE carries per-field form errors in the error data. Any other code
                // shows only a generic failure toast.
                if (e.getCode() == ServiceErrorCode.NOT_ACCEPTABLE){
                    showErrors(getErrors(e));
                }
                else {
                    new CustomToast(UserFormActivity.this, -1, R.string.register_failed);
                }
            }
        });
    }

    private List<String> getErrors(ServiceException e) {
        // Returns null when there is no error data or it is empty. Otherwise Gson parses the JSON
        // into FormErrorsWrapper and the inner list of messages is returned.
        if (e.getErrorData() == null || e.getErrorData() != null && e.getErrorData().isEmpty()) return null;

        Gson gson = new Gson();
        FormErrorsWrapper errorsWrapper = gson.fromJson(e.getErrorData(), FormErrorsWrapper.class);
        return errorsWrapper.getFormErrors().getErrorsList();
    }

    /**
     * Joins the messages with <br> and runs them through Html.fromHtml(...).toString(), which
     * turns each break into a newline. For example ["Email taken", "Username taken"] becomes two
     * lines in a single toast. A null or empty list falls back to register_failed.
     */
    private void showErrors(List<String> errorsList) {
        if (errorsList != null && !errorsList.isEmpty()) {
            String errors = "";

            for (int i = 0; i < errorsList.size(); i++) {
                String error = errorsList.get(i);
                errors += error;
                if (i != errorsList.size() - 1) {
                    errors += "<br>";
                }
            }
            new CustomToast(UserFormActivity.this, -1, Html.fromHtml(errors).toString());
        }
        else {
            new CustomToast(UserFormActivity.this, -1, R.string.register_failed);
        }
    }

    /**
     * Whether login succeeds or fails, the activity finishes. On success App.onLogin stores the
     * session before closing.
     */
    private void login(final String userName, final String pass){
        ClientAPI.getUserService().login(this, userName, pass, ScreenLocker.LoadingType.DEFAULT, null, new ServiceCallback<LoginUser>() {
            @Override
            public void onResponse(LoginUser response, Meta meta) {
                App.onLogin(response, userName, pass, UserFormActivity.this);
                finish();
            }

            @Override
            public void onError(ServiceException e) {
                new CustomToast(UserFormActivity.this, -1, R.string.login_after_registration_failed);
                finish();
            }
        });
    }

    /**
     * Clears the errors that isPasswordValid reads back through getError. Without this, an error
     * from an earlier attempt would make the check fail again.
     */
    private void resetViewErrors(){
        emailView.setError(null);
        usernameView.setError(null);
        passwordView.setError(null);
        confirmPasswordView.setError(null);
    }

    /**
     * Each check is called before && valid, so every validator runs and every bad field gets its
     * error. For example, an empty email and an empty username are both marked in one attempt.
     */
    private boolean isFormValid(){
        boolean valid = true;
        valid = isEmailValid() && valid;
        valid = isUsernameValid() && valid;
        valid = isFullNameValid() && valid;
        valid = isPasswordValid() && valid;
        valid = isCurrentPassValid() && valid;
        return valid;
    }

    private boolean isFullNameValid() {
        if (fullNameView.getText().toString().isEmpty()) {
            fullNameView.setError(getString(R.string.field_required));
            return false;
        }
        return true;
    }

    /**
     * Checked only when editing and the confirmation field is non-empty, which is how a password
     * change is detected. The current password is then compared with App.password; for example, a
     * stored "abc" and a typed "abd" set wrong_password.
     */
    private boolean isCurrentPassValid() {
        if (user != null && confirmPasswordView.getText() != null && !confirmPasswordView.getText().toString().isEmpty()) {
            String currentPassword = currentPasswordView.getText().toString();
            if (!currentPassword.equals(App.password)){
                currentPasswordView.setError(getString(R.string.wrong_password));
                return false;
            }
            return true;
        }
        return true;
    }

    private boolean isEmailValid(){
        String email = emailView.getText().toString();
        if (email.isEmpty()){
            emailView.setError(getString(R.string.field_required));
            return false;
        }
        else if (!email.matches(EMAIL_REGEX)){
            emailView.setError(getString(R.string.invalid_email));
            return false;
        }
        return true;
    }

    private boolean isUsernameValid(){
        if (usernameView.getText().toString().isEmpty()){
            usernameView.setError(getString(R.string.field_required));
            return false;
        }
        return true;
    }

    /**
     * A mismatch always marks the confirmation field. When editing, both fields may stay empty,
     * meaning the password is unchanged. When registering, both fields are required. The result is
     * read back from the views' error state, which relies on resetViewErrors having run first.
     */
    private boolean isPasswordValid(){
        String password = passwordView.getText().toString();
        String confirmPassword = confirmPasswordView.getText().toString();

        if (!password.equals(confirmPassword)){
            confirmPasswordView.setError(getString(R.string.passwords_mismatch));
        }
        if (user != null) return passwordView.getError() == null && confirmPasswordView.getError() == null;
        else{
            if (password.isEmpty()){
                passwordView.setError(getString(R.string.field_required));
            }
            if (confirmPassword.isEmpty()){
                confirmPasswordView.setError(getString(R.string.field_required));
            }
            return passwordView.getError() == null && confirmPasswordView.getError() == null;
        }
    }

    public void onUploadClick(View v){
        openContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.choose_avatar_from);
        // String resource ids double as menu item ids, so onContextItemSelected can switch on the
        // same constants.
        menu.add(Menu.NONE, R.string.from_camera, Menu.NONE, R.string.from_camera);
        menu.add(Menu.NONE, R.string.from_gallery, Menu.NONE, R.string.from_gallery);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.string.from_camera:{
                startCameraActivity();
                break;
            }
            case R.string.from_gallery:{
                startGalleryActivity();
                break;
            }
        }
        // Reports every item as handled, including ids matching neither case.
        return true;
    }

    private void startCameraActivity(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
    }

    private void startGalleryActivity(){
        Intent pickPictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPictureIntent, GALLERY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this activity's two request codes are handled, and only when the picker returned
        // RESULT_OK with an intent; a cancelled pick leaves everything unchanged.
        if ((requestCode == CAMERA_REQUEST_CODE || requestCode == GALLERY_REQUEST_CODE) && resultCode == RESULT_OK && data != null) {

            Bitmap bmp = null;
            if (requestCode == CAMERA_REQUEST_CODE) {
                // With no output URI supplied, ACTION_IMAGE_CAPTURE returns a small bitmap in the
                // "data" extra.
                bmp = (Bitmap) data.getExtras().get("data");
            } else {
                Uri selectedImage = data.getData();
                // The gallery result is a content URI. Its file path is looked up through the
                // MediaStore DATA column and then decoded from disk.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // A provider that answers with no cursor, no row or no path column leaves the image
                // unchanged, as a cancelled pick does.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) return;

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath == null) return;
                bmp = BitmapFactory.decodeFile(picturePath);
            }

            // Shows the new picture and clears uploadedImage so attemptRegistration encodes this
            // drawable instead of sending the old key. The selection is not moved, so the user
            // must tap the uploaded view for the picture to be the one sent.
            if (uploadedImageView.getVisibility() != View.VISIBLE) uploadedImageView.setVisibility(View.VISIBLE);
            uploadedImageView.setLocalImageBitmap(bmp);
            uploadedImage = null;
        }
    }
}
