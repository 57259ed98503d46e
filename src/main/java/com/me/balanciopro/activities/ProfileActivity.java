/*
 * Shows the user's stored profile and runs sign-out. On create it reads the name, email and image
 * URL from a new SessionManager and loads the avatar through Glide with a circle crop. Back only
 * closes the screen. Sign-out calls AuthUtils.signOut, clears the stored session, then starts
 * SignInActivity as a fresh task and finishes this one.
 */
package com.me.balanciopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.me.balanciopro.R;
import com.me.balanciopro.utils.AuthUtils;
import com.me.balanciopro.utils.SessionManager;

/**
 * The signed-in user's name, email and avatar, with sign-out.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_profile);

        SessionManager sessionManager = new SessionManager(this);
        ImageView profileImage = findViewById(R.id.profile_image);
        TextView username = findViewById(R.id.tv_username);
        TextView email = findViewById(R.id.tv_email);
        Button signOutButton = findViewById(R.id.sign_out_button);
        LinearLayout backButton = findViewById(R.id.back_btn);

        // These values are read once, in onCreate, so a change made elsewhere while this screen is
        // open shows only after it is created again.
        username.setText(sessionManager.getUsername());
        email.setText(sessionManager.getEmail());
        // The placeholder also stands in for a missing or unreachable image.
        Glide.with(this)
                .load(sessionManager.getImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.profile_placeholder)
                .error(R.drawable.profile_placeholder)
                .into(profileImage);

        backButton.setOnClickListener(v -> finish());
        signOutButton.setOnClickListener(v -> {
            // Signing out takes two steps, in this order: AuthUtils.signOut with this activity,
            // then clearing the SessionManager that the texts above were read from.
            AuthUtils.signOut(this);
            sessionManager.clearSession();
            // A new task without the app's screens, so Back cannot return into the app.
            Intent intent = new Intent(this, SignInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // This screen is finished explicitly after the sign-in screen is started.
            finish();
        });
    }
}
