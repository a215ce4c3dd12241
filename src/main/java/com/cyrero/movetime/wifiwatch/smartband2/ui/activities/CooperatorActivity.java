/*
 * Shows a partner screen with a back button, an underlined web address that opens in a browser,
 * and an image whose tap copies the app's "WearableDataBase.db" database into the app's external
 * files directory. The copy runs on the main thread inside the click handler.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CooperatorActivity extends BaseActivity {

    private ImageView backButton;
    private TextView websiteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("CooperatorActivity", "---onCreate---");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooperator);
        initViews();
    }

    private void initViews() {
        ImageView cooperatorImage = (ImageView) findViewById(R.id.cooperator_image);
        cooperatorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupDatabase();
            }
        });
        backButton = (ImageView) findViewById(R.id.cooperator_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        websiteText = (TextView) findViewById(R.id.cooperator_website);
        // Adds the underline flag to the existing paint flags rather than replacing them.
        websiteText.getPaint().setFlags(websiteText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.AccuWeather.com");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void backupDatabase() {
        String oldDbFilePath = getDatabasePath("WearableDataBase.db").getPath();
        // The target keeps the database's file name in the app's external files directory, so each
        // tap overwrites the previous copy.
        String newDbFilePath = getExternalFilesDir(null) + File.separator + "WearableDataBase.db";
        copyFile(oldDbFilePath, newDbFilePath);
    }

    /**
     * Deletes any existing target and creates an empty one before checking the source, so a
     * missing source leaves an empty target file and only a log line. Every exception is caught
     * and printed, so callers get no sign of failure.
     */
    public void copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);
            if (newFile.exists()) {// 如果已存在目标文件，则现将其去掉
                newFile.delete();
            }
            if (!newFile.exists()) {// 如果不存在目标文件，则创建文件
                newFile.createNewFile();
            }
            if (oldFile.exists()) {
                InputStream inStream = null;
                FileOutputStream outStream = null;
                try {
                inStream = new FileInputStream(oldPath);
                outStream = new FileOutputStream(newPath);

                byte[] buffer = new byte[1444];
                int length;
                // read returns -1 at end of stream; each pass writes only the bytes actually read.
                while ((length = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, length);
                }
                // 刷新缓冲区,保证所有的输出流已写完
                outStream.flush();

                } finally {
                // 关闭资源
                try {
                    // The nested finally closes the output stream even if closing the input
                    // throws.
                    if (inStream != null) inStream.close();
                } finally {
                    if (outStream != null) outStream.close();
                }
                }
            } else {
                Log.e("CooperatorActivity", "old file is not exist ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
