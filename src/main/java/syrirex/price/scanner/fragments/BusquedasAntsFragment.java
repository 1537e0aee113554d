/*
 * Lists previous searches, read once from BusquedasController, in a ListView through a
 * BusquedaAdapter, or shows an empty-state panel when there are none. Tapping an entry opens the
 * results screen again with that search's stored EAN and name.
 */
package syrirex.price.scanner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import syrirex.price.scanner.SyrirexActivity;
import syrirex.price.scanner.R;
import syrirex.price.scanner.adapter.BusquedaAdapter;
import syrirex.price.scanner.controllers.BusquedasController;
import syrirex.price.scanner.persistence.model.Busqueda;

public class BusquedasAntsFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private ListView busquedas;
	private LinearLayout busqVacia;
	private SyrirexActivity act;
	private BusquedaAdapter adapter;
	private Busqueda busquedaSelected;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.busquedas_anteriores_fragment, container, false);
     }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		act = (SyrirexActivity) getActivity();
        busquedas = (ListView) act.findViewById(R.id.busquedas_list);
        busqVacia = (LinearLayout) act.findViewById(R.id.busquedas_empty);
        
        adapter = new BusquedaAdapter(act);
        // Loaded once per onActivityCreated; the list is not refreshed while the fragment stays on
        // screen.
        ArrayList<Busqueda> busquedasData = BusquedasController.obtenerBusquedasAnteriores();
        // The adapter and click listener are attached only when there is data, so with zero
        // searches the hidden list has neither.
        if (busquedasData.size() > 0)
        {
        	busqVacia.setVisibility(View.GONE);
        	adapter.setData(busquedasData);
        	busquedas.setAdapter(adapter);
        	busquedas.setOnItemClickListener(this);
        }
        else
        {
        	busqVacia.setVisibility(View.VISIBLE);
        	busquedas.setVisibility(View.GONE);
        }
        act.setBarTitle(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position maps straight to the adapter item because no header views are added to this
		// list.
		busquedaSelected = (Busqueda) adapter.getItem(position);
		act.launchResultsFragment(busquedaSelected.eanSearched, busquedaSelected.nameSearched, false);
	}

}
