/*
 * Shows one list's items in a ListView, under a header that displays the list name. The items come
 * from AuditDatabase unless the items field was set before the view is created, and the list id
 * and header flag come from the two-argument constructor.
 */
package app.audit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The framework recreates fragments through the no-argument constructor, which leaves listId null
 * and showHeader false.
 */
@SuppressLint("ValidFragment")
public class WordListFragment extends Fragment {

    ListView listView;
    Context context;
    ArrayList items = null;
    String emptyText = "";
    Long listId;
    boolean showHeader = false;
    ListItemAdapter adapter;

    public WordListFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_word_list, container, false);

        // The progress bar is taken out of the inflated layout because this fragment never shows
        // it.
        View v = view.findViewById(R.id.progressBar);
        ((ViewGroup)v.getParent()).removeView(v);

        context = getActivity();
        AuditDatabase db = new AuditDatabase(context);
        listView = view.findViewById(R.id.list);

        // load items from the database unless they were set beforehand
        if (items == null)
            items = db.getListItems(listId);

        // header view which displays the list name
        View header = inflater.inflate(R.layout.list_header, null);
        TextView hName = header.findViewById(R.id.list_name);

        hName.setText(db.getListName(listId, true));

        // Both reads are finished by now, so the helper is closed before the adapter is built.
        db.close();

        // The header is added before setAdapter, which older Android versions require.
        listView.addHeaderView(header);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setDividerHeight(0);

        // The adapter receives the header view and the showHeader flag along with the items.
        adapter = new ListItemAdapter(context, R.layout.list_item, items, listId, header, showHeader);

        listView.setAdapter(adapter);

        Log.d("FragmentItems", String.valueOf(listView.requestFocus()));

        return view;
    }

    public  WordListFragment(Long _listId, boolean _showHeader){
        listId = _listId;
        showHeader = _showHeader;
    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        Log.d("FragmentItems", "FragmentDestroyed");
    }
}
