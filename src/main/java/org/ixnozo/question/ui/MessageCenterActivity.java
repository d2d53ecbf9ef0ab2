/*
 * Lists the user's messages grouped by date, with a sliding menu that filters the list to all,
 * read or unread messages. setGridViewData asks userManager for bundles by read state and installs
 * a fresh MessageListAdapter each time. Both the accordion and the filter-all view call it and
 * then close the menu. When the activity is destroyed, markMessagesAsRead is called.
 */
package org.ixnozo.question.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.ixnozo.question.R;
import org.ixnozo.question.model.Message;
import org.ixnozo.question.model.MessageBundle;
import org.ixnozo.question.ui.view.AccordionView;
import org.ixnozo.question.ui.view.NavigationView;

public class MessageCenterActivity extends BaseSlidingActivity {

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.message_center_activity);

        this.configureNavigationView();

        this.listView = (ListView) this.findViewById(R.id.messageListView);

        // The screen starts unfiltered; null asks for every bundle.
        this.setGridViewData(null);

        this.configureSlidingMenu(R.layout.sliding_menu_view);

        // The filter and accordion views are looked up only after configureSlidingMenu has run.
        // Filter-all clears the accordion highlight, reloads every bundle and shows the content
        // again.
        this.findViewById(R.id.filterAllView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccordionView view = (AccordionView) MessageCenterActivity.this.findViewById(R.id.accordionView);
                view.clearAllTextViewState();
                MessageCenterActivity.this.setGridViewData(null);
                MessageCenterActivity.this.getSlidingMenu().showContent(true);
            }
        });

        this.configureAccordionView();
    }

    /**
     * null means no filter, and true or false selects read or unread bundles; every call replaces
     * the adapter.
     */
    private void setGridViewData(Boolean isRead) {
        this.listView.setAdapter(new MessageListAdapter(this.userManager.findMessageBundles(isRead)));
    }

    private void configureNavigationView() {
        NavigationView navigationView = (NavigationView) this.findViewById(R.id.navigationView);
        navigationView.bind(this);
        navigationView.getRightView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageCenterActivity.this.getSlidingMenu().toggle();
            }
        });

    }

    private void configureAccordionView() {
        AccordionView view = (AccordionView) this.findViewById(R.id.accordionView);
        view.addAccordionItem("已读消息", null);
        view.addAccordionItem("未读消息", null);
        // The first accordion entry starts expanded.
        view.expand(0);

        view.setOnSelectListener(new AccordionView.OnSelectListener() {
            @Override
            public void onSelect(int index, int subIndex) {
                MessageCenterActivity.this.getSlidingMenu().toggle();
                // Index 0, the first entry added, loads read bundles, and any other index loads
                // unread ones; subIndex does not affect the filter.
                MessageCenterActivity.this.setGridViewData(index == 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so messages keep their unread styling for the whole visit.
        this.userManager.markMessagesAsRead();
    }

    private class MessageListAdapter extends BaseAdapter {

        private List<MessageBundle> messageBundles;

        private MessageListAdapter(List<MessageBundle> messageBundles) {
            this.messageBundles = messageBundles;
        }

        @Override
        public int getCount() {
            return this.messageBundles.size();
        }

        @Override
        public Object getItem(int position) {
            return this.messageBundles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on each call and the recycled view is not reused, so the
            // message views appended below never pile up on an old row.
            view = LayoutInflater.from(MessageCenterActivity.this.getContext()).inflate(R.layout.message_item, null, false);
            MessageBundle bundle = (MessageBundle) this.getItem(position);

            TextView date = (TextView) view.findViewById(R.id.date);
            ViewGroup messages = (ViewGroup) view.findViewById(R.id.messages);
            for (Message message : bundle.getMessages()) {
                TextView messageView = (TextView) LayoutInflater.from(MessageCenterActivity.this.getContext()).
                        inflate(R.layout.message_item_content, null, false);
                messageView.setText(message.getContent());
                messages.addView(messageView);

                // Any read message in the bundle gives the date header the read color, and each
                // read message gets the read background, while unread ones keep the layout's look.
                // For [unread, read], the date and the second message are styled and the first is
                // not.
                if (message.isRead()) {
                    date.setBackgroundColor(MessageCenterActivity.this.getResources().getColor(R.color.message_read_item_date));
                    messageView.setBackgroundColor(MessageCenterActivity.this.getResources().getColor(R.color.message_read_background));
                }
            }
            date.setText(bundle.getDate());

            return view;
        }
    }
}
