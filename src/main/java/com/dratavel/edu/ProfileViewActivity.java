package com.dratavel.edu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The profile screen that registration opens when no tags are selected; its content is not part
 * of this code.
 */
public class ProfileViewActivity extends AppCompatActivity {
}
