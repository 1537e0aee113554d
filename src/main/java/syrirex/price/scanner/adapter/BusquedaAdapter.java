/*
 * Backs a ListView of past searches, each row showing the searched name (or a label plus the EAN
 * when no name was stored) and how long ago the search was made. Elapsed time is reduced to its
 * largest whole unit of days, hours or minutes, with singular or plural wording. setData must be
 * called before the list asks for rows, since busquedas starts null; rows reuse inflated views
 * through a ViewHolder kept in the view tag.
 */
package syrirex.price.scanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import syrirex.price.scanner.R;
import syrirex.price.scanner.persistence.model.Busqueda;

public class BusquedaAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context ctx;
	private ArrayList<Busqueda> busquedas;

	public BusquedaAdapter( Context contxt ) {
		mInflater = LayoutInflater.from( contxt );
		ctx = contxt;
	}

	/**
	 * Keeps the caller's list itself rather than a copy; no change notification is sent here.
	 */
	public void setData( ArrayList<Busqueda> bus ) {
		busquedas = bus;
	}

	@Override
	public int getCount() {
		return busquedas.size();
	}

	@Override
	public Object getItem( int position ) {
		return busquedas.get( position );
	}

	@Override
	public long getItemId( int position ) {
		// Searches with the same name share an id.
		return busquedas.get(position).nameSearched.hashCode();
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		if ( convertView == null ) {
			convertView = mInflater.inflate( R.layout.busqueda_list_item, parent, false );

			holder = new ViewHolder();
			holder.name = ( TextView ) convertView.findViewById( R.id.busqueda_list_name );
			holder.time = ( TextView ) convertView.findViewById( R.id.busqueda_list_time );
			convertView.setTag( holder );
		} else {
			holder = ( ViewHolder ) convertView.getTag();
		}
		Busqueda busqueda = busquedas.get( position );
		// A null or empty name falls back to the EAN label text.
		if ( busqueda.nameSearched != null && busqueda.nameSearched.length() > 0) {
			holder.name.setText( busqueda.nameSearched );
		} else {
			String textEan = ctx.getString( R.string.busqueda_ean ) + busqueda.eanSearched;
			holder.name.setText( textEan );
		}

		Calendar today = Calendar.getInstance();
		long diff = today.getTimeInMillis() - busqueda.dateSearched.getTime();
		// Integer division truncates: a 30-hour diff gives dias 1 and leaves horas at 0, because
		// hours are computed only when dias is 0. A 90-minute diff (5,400,000 ms) gives dias 0 and
		// horas 1, so minutes are never computed.
		long dias = diff / (24 * 60 * 60 * 1000);
        long horas = 0;
        long minutos = 0;
        if(dias == 0) {
            horas = diff / ( 60 * 60 * 1000);
            if (horas == 0) {
                minutos = diff / (60 * 1000);
            }
        }
        // Under one minute all three are 0, so it is shown as 1 minute instead of an empty phrase.
        if ( dias == 0 && horas == 0 && minutos == 0 ) {
            minutos = 1;
        }
		String time = ctx.getString( R.string.busqueda_hace );
		// Only the first nonzero unit is appended; a count of exactly 1 selects the singular
		// string.
		if (dias > 0) {
            time += " " + String.valueOf(dias) + " ";
			if(dias == 1) {
                time += ctx.getString( R.string.busqueda_dia );
            } else {
                time += ctx.getString( R.string.busqueda_dias );
			}
		} else if(horas > 0) {
            time += " " + String.valueOf(horas) + " ";
            if(horas == 1) {
                time += ctx.getString( R.string.busqueda_hora );
            } else {
                time += ctx.getString( R.string.busqueda_horas );
            }
        } else if(minutos > 0) {
            time += " " + String.valueOf(minutos) + " ";
            if(minutos == 1) {
                time += ctx.getString( R.string.busqueda_minuto );
            } else {
                time += ctx.getString( R.string.busqueda_minutos );
            }
        }
		holder.time.setText( time );
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView time;
	}

}
