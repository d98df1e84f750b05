/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.ui;

import androidx.appcompat.app.AppCompatActivity;

public class CardActivity extends AppCompatActivity {
}
