package com.dratavel.edu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The menu screen that registration moves on to; its content is not part of this code.
 */
public class MenuViewActivity extends AppCompatActivity {
}
