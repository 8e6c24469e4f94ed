/*
 * Memory game on a grid. deal fills mCards with each face twice, shuffles it and resets mOpen, and
 * CardAdapter draws each position from those two arrays. Every tap goes through turn, which
 * updates mFirst, the pending miss pair and mPairs, then asks the adapter to redraw. The adapter
 * must exist before deal runs, because deal notifies it. After the last pair, a dialog that cannot
 * be cancelled calls deal again.
 */
package ch.brilenex.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ch.brilenex.android.R;
import ch.brilenex.android.view.NavigationBarView;

import com.garrelia.library.GarreliaApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The memory game. The cards lie face down in shuffled pairs; a tap turns one. Two equal cards stay
 * open, two different ones turn back at the next tap. When all are open the victory dialog deals
 * anew.
 */
public class KidsCornerActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {

	/** The faces of the cards, each dealt twice. */
	private static final int[] FACES = { R.drawable.ic_dashboard_news, R.drawable.ic_dashboard_weather,
			R.drawable.ic_dashboard_webcam, R.drawable.ic_dashboard_winter, R.drawable.ic_dashboard_summer,
			R.drawable.ic_dashboard_event, R.drawable.ic_dashboard_tips, R.drawable.ic_dashboard_kids };

	/**
	 * The face resource at each grid position: 16 entries after deal, which are 8 faces twice.
	 */
	private List<Integer> mCards = new ArrayList<Integer>();
	/**
	 * Runs parallel to mCards and is true where the face shows; each deal makes a new array.
	 */
	private boolean[] mOpen;
	/** The first card of the pair being turned, or -1. */
	private int mFirst;
	/** The two different cards still open until the next tap, or -1. */
	private int mMissA, mMissB;
	/** The pairs found in this deal. */
	private int mPairs;
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kidscorner);

		NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		navigationBar.setRightButtonVisibility(View.INVISIBLE);

		GridView grid = (GridView) findViewById(R.id.memoryview);
		mAdapter = new CardAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				turn(position);
			}
		});
		// Runs after mAdapter is set, because deal calls notifyDataSetChanged on it.
		deal();
	}

	/**
	 * Shuffles the pairs and lays all cards face down.
	 */
	private void deal() {
		mCards.clear();
		for (int face : FACES) {
			mCards.add(face);
			mCards.add(face);
		}
		Collections.shuffle(mCards);
		// A new array, so all cards start face down.
		mOpen = new boolean[mCards.size()];
		mFirst = mMissA = mMissB = -1;
		mPairs = 0;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles one tap. Example: with mFirst at -1, a tap on 3 opens it as mFirst. A tap on 7 with
	 * a different face leaves 3 and 7 open as the miss pair. The next tap closes 3 and 7 first, so
	 * tapping 3 again reopens it as a new first card.
	 */
	private void turn(int position) {
		// A pending pair of different cards turns back first.
		if (mMissA != -1) {
			mOpen[mMissA] = mOpen[mMissB] = false;
			mMissA = mMissB = -1;
		}
		boolean won = false;
		// A tap on a card that is already open only closes a pending miss pair.
		if (!mOpen[position]) {
			mOpen[position] = true;
			if (mFirst == -1) {
				mFirst = position;
			} else {
				if (mCards.get(mFirst).equals(mCards.get(position))) {
					// Won when the pair count reaches FACES.length, which is 8, so all 16 cards
					// are open.
					won = ++mPairs == FACES.length;
				} else {
					mMissA = mFirst;
					mMissB = position;
				}
				mFirst = -1;
			}
		}
		// Redraws in every case, also when only a miss pair was closed.
		mAdapter.notifyDataSetChanged();

		if (won) {
			new AlertDialog.Builder(this).setTitle(R.string.game_victory_title)
					.setMessage(R.string.game_victory_message).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Runs on OK; because of setCancelable(false) this is the only way out
							// of the dialog, so a won game always deals anew.
							deal();
						}
					}).show();
		}
	}

	/**
	 * One ImageView per card, showing its face when open and the deck otherwise.
	 */
	private class CardAdapter extends BaseAdapter {

		public int getCount() {
			return mCards.size();
		}

		public Object getItem(int position) {
			return mCards.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused as they come; only a null convertView gets a new square ImageView
			// of 70 dp.
			ImageView card = (ImageView) convertView;
			if (card == null) {
				card = new ImageView(KidsCornerActivity.this);
				card.setLayoutParams(new AbsListView.LayoutParams(GarreliaApp.getPXfromDP(70), GarreliaApp.getPXfromDP(70)));
				card.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// Set on every bind, so a recycled view never keeps the face of its former position.
			card.setImageResource(mOpen[position] ? mCards.get(position) : R.drawable.deck_default);
			return card;
		}
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
	}

	@Override
	protected String flurryDescripton() {
		return getString(R.string.flurry_dashboard_kids);
	}
}
