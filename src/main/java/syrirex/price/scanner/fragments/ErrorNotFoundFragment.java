/*
 * Tells the user a searched code or name was not found, and offers a button that opens
 * AnadirPrecioFragment for that EAN. The message is the error_ean_incorrecto1 string with its
 * "@eanCode" placeholder replaced by the EAN, or by the searched name when the EAN is empty.
 * setParams supplies both values before display, and they are saved to and restored from the
 * instance-state bundle so they survive recreation.
 */
package syrirex.price.scanner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import syrirex.price.scanner.R;
import syrirex.price.scanner.util.Utils;
import syrirex.price.scanner.widget.SyrirexTextView;

public class ErrorNotFoundFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Token inside error_ean_incorrecto1 that is replaced with the EAN or name.
	 */
	public static final String EAN_REPLACE = "@eanCode";
	private Button butPrecio;
	private String ean = "";
	private String name = "";
	private TextView text1;
	private AppCompatActivity act;
	
	
	/**
	 * Must be called before onActivityCreated for the values to appear in the message.
	 */
	public void setParams(String eanNotFound, String nameNotFound)
	{
		name = nameNotFound;
		ean = eanNotFound;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.error_ean_incorrecto_fragment, container, false);
    }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		act = (AppCompatActivity) getActivity();
        butPrecio = (Button) act.findViewById(R.id.error_ean_precio);
        butPrecio.setOnClickListener(this);
        text1 = (SyrirexTextView) act.findViewById(R.id.error_ean_text1);
        // Restored values only fill fields still empty, so values given through setParams take
        // precedence.
        if (savedInstanceState != null)
        {
        	if (ean == null || ean.length() == 0)
        	{
        		ean = savedInstanceState.getString("ean");
        	}
        	if (name == null || name.length() == 0)
        	{
        		name = savedInstanceState.getString("name");
        	}
        }
        
        String text = act.getString(R.string.error_ean_incorrecto1);
        // String.replace swaps every occurrence: with ean "123", a text "No results for @eanCode"
        // becomes "No results for 123"; with ean "" and name "milk" it becomes "No results for
        // milk".
        if (ean.length() > 0)
        {
        	text = text.replace(EAN_REPLACE, ean);
        }
        else
        {
        	text = text.replace(EAN_REPLACE, name);
        }
        text1.setText(text);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("ean", ean);
		outState.putString("name", name);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Open the add-price screen for this EAN
			case R.id.error_ean_precio:
			{
				AnadirPrecioFragment fragment = new AnadirPrecioFragment();
				// Only the EAN is passed on; the name is not forwarded, so the add-price screen's
				// product field starts empty.
				fragment.setEan(ean);
				Utils.launchFragment(fragment, act);
				break;
			}
		}
	}
}
