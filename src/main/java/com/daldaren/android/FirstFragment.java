/*
 * Fragment showing an image and three lines of text, all read from the arguments bundle that
 * newInstance fills. Create it through newInstance, since onCreateView reads getArguments() and
 * would fail without one.
 */
package com.daldaren.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class FirstFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View view = inflater.inflate(R.layout.first_frag, container, false);

		TextView first = view.findViewById(R.id.first);

		first.setText(getArguments().getString("msg1"));

		TextView second = view.findViewById(R.id.second);

		second.setText(getArguments().getString("msg2"));

		TextView third = view.findViewById(R.id.third);

		third.setText(getArguments().getString("msg3"));

		ImageView imageView = view.findViewById(R.id.image);

		// Glide loads the drawable id from "img" only while the activity exists and is not
		// finishing. Any exception from the load is ignored, leaving the image view empty.
		try{
			if(getActivity() != null && !getActivity().isFinishing())
			{
				Glide.with(this).load(getArguments().getInt("img")).into(imageView);
			}
		}catch (Exception e){

		}


		return view;

	}

	public static FirstFragment newInstance(int img, String msg1, String msg2, String msg3){
		FirstFragment fragment = new FirstFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("img",img);
		bundle.putString("msg1",msg1);
		bundle.putString("msg2",msg2);
		bundle.putString("msg3",msg3);
		fragment.setArguments(bundle);

		return fragment;
	}

}
