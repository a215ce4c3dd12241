package com.cyrero.smartings.data.cache;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.entity.BaseEntity;
import com.cyrero.smartings.data.json.GsonConverter;
import com.cyrero.smartings.data.uiEntity.BaseUiEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import rx.Observable;

/**
 * File cache: each value is kept as JSON in filesDir/&lt;EntityDefaultFileName&gt;_&lt;entityId&gt;
 * (for example CurrentUidEntity_uid, AccountEntity_&lt;uid&gt;). A key with nothing stored loads as
 * a new, empty instance of the asked class, as on the first start before any login.
 */
public class LocalDataSource<T> implements DataSource<T> {
    private static final String TAG = "LocalDataSource";
    private static final Object LOCK = new Object();
    private final Context context;
    private final GsonConverter<Object> converter = new GsonConverter<>();

    public LocalDataSource(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private File fileOf(T key) {
        BaseEntity entity = (BaseEntity) key;
        return new File(context.getFilesDir(), entity.getEntityDefaultFileName() + "_" + entity.getEntityId());
    }

    @Override
    public <M> Observable<M> load(final T key, final Class<M> clazz) {
        return Observable.fromCallable(() -> {
            File file = fileOf(key);
            String json = null;
            synchronized (LOCK) {
                if (file.isFile()) {
                    json = read(file);
                }
            }
            M value = json == null ? null : converter.deserialize(json, clazz);
            return value != null ? value : clazz.newInstance();
        });
    }

    /**
     * A failed reply (a non-zero error_id) is not kept, as AccountRepository keeps none, so the
     * last good value stays: the error reply of a missing item would otherwise be kept as an item
     * of defaults under the asked key.
     */
    @Override
    public void save(T key, Object value, Class<?> clazz) {
        if (value instanceof BaseUiEntity && ((BaseUiEntity) value).getError_id() != 0) {
            return;
        }
        File file = fileOf(key);
        String json = converter.serialize(clazz.cast(value));
        synchronized (LOCK) {
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "save " + file.getName() + " failed", e);
                return;
            }
            if (!tmp.renameTo(file)) {
                Log.e(TAG, "save " + file.getName() + " failed: rename");
            }
        }
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        }
    }
}
