/*
 * Collects an optional email and the required feedback text, then posts both as a form-encoded
 * body on a background thread. A progress dialog is opened before the post and dismissed when the
 * reply arrives; the dialog is also dismissed when the screen is destroyed. A non-empty reply
 * counts as success and closes the screen. An empty reply leaves the screen open with the user's
 * input, so they can send again.
 */
package net.ralnovik.lock4whatsapp.modules.feedback;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.utils.L;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class FeedbackActivity extends BaseActivity {

    EditText mEditMail;
    EditText mEditContent;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            // Shows the up arrow, which reaches onOptionsItemSelected as android.R.id.home and
            // finishes the screen.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.feedback);
        mEditMail = findViewById(R.id.edit_email);
        mEditContent = findViewById(R.id.edit_text);
    }

    /**
     * The progress dialog goes with the screen, so a reply that arrives later finds it gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feedback_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Send and up are consumed here; any other item is passed to the superclass, and its
        // answer is returned.
        boolean handled = true;
        if(item.getItemId() == R.id.action_send_feedback){
            sendFeedback();
        }else if (item.getItemId() == android.R.id.home){
            finish();
        }else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void sendFeedback() {
        final String mail = mEditMail.getText().toString();
        final String content = mEditContent.getText().toString();
        // Only the content is checked, so an empty email is still sent as an empty mail field.
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this, R.string.please_input_feedback_content, Toast.LENGTH_SHORT).show();
        }else{
            // Runs on the thread pool executor instead of the default serial one, so this post
            // does not wait behind other AsyncTasks in the process.
            new AsyncTask<Void, Void, String>(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgressDialog = ProgressDialog.show(FeedbackActivity.this, null, getString(R.string.waiting));
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Both values go through Uri.encode, so '&' or '=' typed by the user cannot
                    // split the form fields; for example, content "a&b" is sent as "a%26b".
                    return Utils.postURL("https://service.example/lock4whatsapp/feedback",
                            String.format("mail=%s&content=%s", Uri.encode(mail), Uri.encode(content)).getBytes());
                }

                @Override
                protected void onPostExecute(String result) {
                    mProgressDialog.dismiss();
                    // Success is judged only by a non-empty response; a null or empty result from
                    // postURL is shown as a network failure.
                    if(!TextUtils.isEmpty(result)){
                        Toast.makeText(FeedbackActivity.this, R.string.thank_for_feedback, Toast.LENGTH_SHORT).show();
                        FeedbackActivity.this.finish();
                    }else{
                        Toast.makeText(FeedbackActivity.this, R.string.network_failed, Toast.LENGTH_SHORT).show();
                    }
                    L.d(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
