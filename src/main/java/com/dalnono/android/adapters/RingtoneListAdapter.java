/*
 * Supplies a fixed list of three bundled ringtones to a list view and binds each row's name,
 * preview button and install button. getView reuses row views through a holder kept in the view's
 * tag. The holder's click listeners read whichever ringtone was bound last, so rebinding on reuse
 * keeps the buttons acting on the current item. On each bind, the install button's enabled state
 * and icon follow isInstalled.
 */
package com.dalnono.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnono.android.R;
import com.dalnono.android.adapters.data.Ringtone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class RingtoneListAdapter extends AbstractListAdapter<Ringtone> {
  private Context fContext;
  
  public RingtoneListAdapter (Context context) {
    // makeList must be static because nothing from the instance can be used before the super call
    // completes.
    super(makeList());
    fContext = context;
  }
  
  private static Collection<Ringtone> makeList() {
    ArrayList<Ringtone> list = new ArrayList<Ringtone>();
    list.add(new Ringtone("Django Anthem", "Django Anthem", R.raw.anthem));
    list.add(new Ringtone("Curiosity", "Curiosity", R.raw.curiosity));
    list.add(new Ringtone("I Like The Way", "I Like The Way", R.raw.i_like_the_way));
    return list;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Handler h;
    if (convertView != null) {
      h = (Handler) convertView.getTag();
    } else {
      convertView = LayoutInflater.from(fContext).inflate(R.layout.ringtoneitem, null);
      h = new Handler(convertView);
      convertView.setTag(h);
    }
    
    h.setRingtone((Ringtone) getItem(position));
    
    return convertView;
  }
  
  private class Handler {
    View    fRootView;
    TextView fTextView;
    Ringtone fRingtone;
 
    public Handler (View v) {
      fRootView = v;
      fTextView = (TextView) v.findViewById(R.id.ringtoneName);
      
      View b = v.findViewById(R.id.rtPreview);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // fRingtone is null until setRingtone first runs, so this guard covers a click before
          // any bind.
          if (fRingtone != null) {
            fRingtone.play();
          }
        }});
      
      final ImageView btn = (ImageView) v.findViewById(R.id.rtSend);
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            if (fRingtone != null) {
              fRingtone.install();
              // The button is disabled only after install returns; if install throws, it stays
              // enabled so the row can be retried.
              btn.setEnabled(false);
              btn.setImageResource(R.drawable.rt_installed);
            }
          } catch (IOException ioe) {
            Toast.makeText(fContext, "Unable to install ringtone", Toast.LENGTH_LONG).show();
          }
        }});
    }
    
    public void setRingtone(Ringtone t) {
      fRingtone = t;
      fTextView.setText(t.getName());
      
      // This is the same view the constructor's install listener captured, because both are found
      // under the same root.
      ImageView b = (ImageView) fRootView.findViewById(R.id.rtSend);
      if (t.isInstalled()) {
        b.setEnabled(false);
        b.setImageResource(R.drawable.rt_installed);
      } else {
        b.setEnabled(true);
        b.setImageResource(R.drawable.rt_install);
      }
    }
  }
}
