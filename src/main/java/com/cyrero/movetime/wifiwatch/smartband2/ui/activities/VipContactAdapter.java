/*
 * Lists contacts as rows showing a round avatar, the name and a second text line. Each row's
 * avatar is drawn fresh by createAvatarBitmap. An 80 by 80 square is filled with a theme colour
 * and covered with the contact's picture, a bundled head image or a selected-state image. The
 * square is then clipped to a circle and ringed in white. The contacts list is public and read by
 * position, so changes to it appear once the list redraws.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.call.ContactMember;

import java.io.InputStream;
import java.util.ArrayList;

public class VipContactAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    /**
     * Read on every getView call; each position the list asks for must lie inside it.
     */
    public ArrayList<ContactMember> contacts;

    public VipContactAdapter(Activity a,ArrayList<ContactMember> contacts) {
        inflater = LayoutInflater.from(a);
        this.contacts = contacts;
    }


    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.i("AddVipContactsListAdapt", "getView: "+position);
        VipContactViewHolder vh = null;
        if(convertView == null)
        {
            vh = new VipContactViewHolder();
            convertView = inflater.inflate(R.layout.vip_contact_list, null);
            vh.indexText = (TextView)convertView.findViewById(R.id.vip_contact_list_index);
            vh.avatarImage = (ImageView)convertView.findViewById(R.id.vip_contact_list_img);
            vh.titleText = (TextView)convertView.findViewById(R.id.vip_contact_list_title);
            //设置控件集到convertView
            convertView.setTag(vh);
        }else
        {
            vh = (VipContactViewHolder)convertView.getTag();
        }
        // The avatar text argument is the name's first character upper-cased, so a contact with an
        // empty name throws StringIndexOutOfBoundsException here.
        ContactMember c = contacts.get(position);
        // c.note is passed as the picture URI, and c.selected chooses the selected-state image.
        vh.avatarImage.setImageBitmap(createAvatarBitmap(vh.avatarImage,c.note,c.name.substring(0,1).toUpperCase(),c.selected,position));
        vh.titleText.setText(c.name);
        // The second text line shows the photoUri field as plain text.
        vh.indexText.setText(c.photoUri);
        return convertView;
    }


    /**
     * Builds a new 80x80 ARGB_8888 bitmap on every call. v supplies the resources and context for
     * loading images, and the result is a circle 80 px across.
     */
    public Bitmap createAvatarBitmap(View v,String avatar,String txt,boolean pitchOn, int position) {
        Bitmap bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setAntiAlias(true);
        // The fill colour shows through wherever the drawn picture is transparent.
        p.setColor(v.getResources().getColor(R.color.menu_item_selected_text));
        Canvas c = new Canvas(bmp);
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        c.drawRect(0, 0, 80, 80, p);

        // When not selected, the picture comes from a content URI. Any failure falls back to
        // R.drawable.head: a null or unparseable URI, a stream that cannot be opened, or
        // decodeStream returning null so that getWidth throws.
        if (!pitchOn) {
            try {
                InputStream is = v.getContext().getContentResolver().openInputStream(Uri.parse(avatar));
                Bitmap bmbg;
                try {
                    bmbg = BitmapFactory.decodeStream(is);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // The source rect is the whole picture and the target is the whole 80x80 square,
                // so a picture of any size or aspect ratio is stretched to fill it.
                c.drawBitmap(bmbg, new Rect(0, 0, bmbg.getWidth(), bmbg.getHeight()), new Rect(0,0, bmp.getWidth(),bmp.getHeight()), null);
            } catch (Exception e) {
                Bitmap bmbg = BitmapFactory.decodeResource(v.getResources(), R.drawable.head);
                c.drawBitmap(bmbg, new Rect(0, 0, bmbg.getWidth(), bmbg.getHeight()), new Rect(0,0, bmp.getWidth(),bmp.getHeight()), null);
            }
        }else{
            Bitmap bmbg = BitmapFactory.decodeResource(v.getResources(), R.drawable.pitch_on_head);
            c.drawBitmap(bmbg, new Rect(0, 0, bmbg.getWidth(), bmbg.getHeight()), new Rect(0,0, bmp.getWidth(),bmp.getHeight()), null);
        }
        // Clip the square avatar to a circle with a white border
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Path path = new Path();
        // A circle centred at (40, 40) with radius 40 touches all four edges, so the square's
        // corners fall outside the clip.
        path.addCircle(40.0F, 40.0F, 40.0F, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawBitmap(bmp, 0, 0, p);

        // Paint p still carries the fill colour up to here; switching it to stroke turns the same
        // paint into the border pen.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0F);
        p.setColor(Color.WHITE);
        // The 2 px stroke straddles radius 40, covering 39 to 41, and the clip keeps only the
        // inner half, so about 1 px of white ring is visible.
        canvas.drawCircle(40.0F, 40.0F, 40.0F, p);
        return output;
    }


    /**
     * 存放控件
     */

    public final class VipContactViewHolder{
        public TextView indexText;
        public ImageView avatarImage;
        public TextView titleText;
    }

}
