/*
 * Builds the home screen as a grid of colored tiles. Each tile opens a screen, starts a photo
 * capture for a subject Category, or picks an image. buildMetroUI puts together a list of
 * IMetroUIItem objects and passes it to MetroUIGridAdapter, which asks each item to create its own
 * view; a CompositeMetroUIItem places several tiles side by side in one grid cell. The grid is
 * rebuilt on every onResume and after a successful login or profile result, so login state,
 * per-category counts and the unread message count are read again each time. A background
 * FindUpgradeAsyncTask shows the update view only when an upgrade is found.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.ixnozo.question.R;
import org.ixnozo.question.core.task.GenericAsyncTask;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.ui.utils.DensityUtils;

public class HomeActivity extends BaseActivity {

    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.home_activity);

        // The grid must be assigned before buildMetroUI runs, because that method sets the adapter
        // on it and every tile reads its height.
        this.gridView = (GridView) this.findViewById(R.id.gridview);

        // The upgrade check does not depend on the grid; its result only changes the separate
        // update view.
        new FindUpgradeAsyncTask().start();
        this.buildMetroUI();

        this.findViewById(R.id.helpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.getContext(), HintActivity.class);
                intent.putExtra(HintActivity.EXTRA_FORCE_SHOW_FIRSTTIME, false);
                startActivity(intent);
            }
        });
    }

    private void buildMetroUI() {
        // Per-Category counts become tile badges; a category missing from the map gives null,
        // which the badge shows as empty.
        Map<Category, Integer> categories = this.questionManager.countOfCategories();

        List<IMetroUIItem> metroUIItems = new ArrayList<>();

        // The first cell holds the account tiles side by side. addMetroUIItem inserts at the
        // front, so the register tile, added first, ends up last: logged out the cell is [login,
        // register], logged in it is [user name, register].
        CompositeMetroUIItem compositeMetroUIItem = new CompositeMetroUIItem();
        compositeMetroUIItem.addMetroUIItem(this.createMetroUIItem(R.color.home_zhuce, R.drawable.icon_zhuce, "注册", null, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startActivity(new Intent(HomeActivity.this.getContext(), RegisterStep1Activity.class));
          }
        }));

        if (!this.userManager.isLogined()) {
          compositeMetroUIItem.addMetroUIItem(this.createMetroUIItem(R.color.home_denglu, R.drawable.icon_denglu, "登录", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startActivityForResult(new Intent(HomeActivity.this.getContext(), LoginActivity.class), REQ_LOGIN);
            }
          }));
        }

        if (this.userManager.isLogined()) {
          // commons-lang cuts the name at the first space or at 4 characters and appends "..."
          // only when text was cut: "abcdef" becomes "abcd...", "ab cdef" becomes "ab...", and
          // "abc" stays "abc".
          compositeMetroUIItem.addMetroUIItem(this.createMetroUIItem(R.color.home_denglu, R.drawable.icon_denglu,
              WordUtils.abbreviate(this.userManager.getCurrentUser().getName(), 0, 4, "..."), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // These request codes must match the check in onActivityResult, or the grid is not
              // rebuilt after these screens.
              startActivityForResult(new Intent(HomeActivity.this.getContext(), UserProfileActivity.class), REQ_LOGOUT);
            }
          }));
        }

        metroUIItems.add(compositeMetroUIItem);
        // Each subject tile calls takeImage with its Category and shows that category's count from
        // the map as its badge.
        metroUIItems.add(this.createMetroUIItem(R.color.home_wuli, R.drawable.icon_wuli, "物理", categories.get(Category.WULI),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.takeImage(Category.WULI);
                    }
                }));
        metroUIItems.add(this.createMetroUIItem(R.color.home_shuxue, R.drawable.icon_shuxu, "数学", categories.get(Category.SHUXUE),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.takeImage(Category.SHUXUE);
                    }
                }));
        metroUIItems.add(this.createMetroUIItem(R.color.home_cuotiguanli, R.drawable.icon_cuotiguanli, "错题管理", null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HomeActivity.this.startActivity(new Intent(HomeActivity.this.getContext(), QuestionListActivity.class));
                    }
                }));

        metroUIItems.add(this.createMetroUIItem(R.color.home_huaxue, R.drawable.icon_huaxue, "化学", categories.get(Category.HUAXUE),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.takeImage(Category.HUAXUE);
                    }
                }));
        metroUIItems.add(this.createMetroUIItem(R.color.home_yingyu, R.drawable.icon_yingyu, "英语", categories.get(Category.YINGYU),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.takeImage(Category.YINGYU);
                    }
                }));
        // This cell uses the varargs constructor, which keeps argument order, so the message tile
        // comes before the settings tile; its badge is the unread message count.
        metroUIItems.add(new CompositeMetroUIItem(this.createMetroUIItem(R.color.home_xiaoxi, R.drawable.icon_xiaoxi, "消息",
                this.userManager.countOfUnreadMessage(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this.getContext(), MessageCenterActivity.class));
            }
        }), this.createMetroUIItem(R.color.home_shezhi, R.drawable.icon_shezhi, "设置", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this.getContext(), SettingActivity.class));
            }
        })));
        metroUIItems.add(this.createMetroUIItem(R.color.home_xiangce, R.drawable.icon_xiangce, "相册", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.pickImage();
            }
        }));
        metroUIItems.add(this.createMetroUIItem(R.color.home_yuwen, R.drawable.icon_yuwen, "语文", categories.get(Category.YUWEN),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.takeImage(Category.YUWEN);
                    }
                }));

        // Every rebuild installs a new adapter, so all tile views are recreated from the fresh
        // list.
        this.gridView.setAdapter(new MetroUIGridAdapter(metroUIItems));
    }

    /**
     * The color resource is resolved here to a color value. icon 0 leaves the tile without an
     * icon. badges null or 0 shows an empty badge.
     */
    private MetroUIItem createMetroUIItem(int colorId, int icon, String text, Integer badges, View.OnClickListener onClickListener) {
        MetroUIItem item = new MetroUIItem();
        // getColor turns the resource into an ARGB int; createBackgroundDrawable later builds the
        // unpressed background from it.
        item.setColorHex(this.getResources().getColor(colorId));
        if (icon != 0) {
            item.setIcon(this.getResources().getDrawable(icon));
        }
        item.setBadges(badges);
        item.setText(text);
        item.setOnClickListener(onClickListener);

        return item;
    }

    /**
     * Grid entries only need to build their own view, so MetroUIGridAdapter and
     * CompositeMetroUIItem call createView without knowing which kind of item they hold.
     */
    protected interface IMetroUIItem {
        View createView(ViewGroup parent);
    }

    protected abstract class BaseMetroUIItem implements IMetroUIItem {

        // Each item takes a third of the grid height, minus two 4dp gaps.
        protected void setLayoutParamsInGridView(View view) {
            // With a 1000 px grid and 4dp mapping to 8 px, the height is (1000 - 16) / 3 = 328 px,
            // with integer division truncating. The height is read when the view is created, so it
            // follows the grid's size at that moment.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (HomeActivity.this.gridView.getHeight() - DensityUtils.dip2px(HomeActivity.this.getContext(), 4) * 2) / 3);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * A single tile with background color, optional icon, label, numeric badge and click listener,
     * filled in by createMetroUIItem and turned into a view by createView.
     */
    protected class MetroUIItem extends BaseMetroUIItem implements IMetroUIItem {

        private int colorHex;
        private Drawable icon;
        private String text;
        private Integer badges;
        private View.OnClickListener onClickListener;

        protected MetroUIItem() {
        }

        public int getColorHex() {
            return colorHex;
        }

        public void setColorHex(int colorHex) {
            this.colorHex = colorHex;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public Integer getBadges() {
            return badges;
        }

        public void setBadges(Integer badges) {
            this.badges = badges;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        @Override
        public View createView(ViewGroup parent) {
            // Inflated without a parent, so the layout's root params are not applied;
            // setLayoutParamsInGridView below supplies them instead.
            View view = LayoutInflater.from(HomeActivity.this.getContext()).inflate(R.layout.home_item, null, false);
            ImageView icon = (ImageView) view.findViewById(R.id.homeItemIcon);
            TextView text = (TextView) view.findViewById(R.id.homeItemText);
            TextView badgeTextView = (TextView) view.findViewById(R.id.badgeView);

            icon.setImageDrawable(this.getIcon());
            text.setText(this.getText());
            // null and 0 both give an empty badge text; a badge of 3 shows "3".
            badgeTextView.setText(this.getBadges() == null || this.getBadges() == 0 ? "" : String.valueOf(this.getBadges()));
            view.setBackgroundDrawable(this.createBackgroundDrawable());

            this.setLayoutParamsInGridView(view);

            // The listener is set on the whole tile view, so a press anywhere on the tile fires it
            // and also drives the pressed background state.
            view.setOnClickListener(onClickListener);

            return view;
        }

        /**
         * Unpressed shows the tile's own color and pressed shows the shared home_pressed color.
         * The two state specs exclude each other, so exactly one matches at a time.
         */
        protected Drawable createBackgroundDrawable() {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{-android.R.attr.state_pressed},
                    new ColorDrawable(this.getColorHex()));
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(HomeActivity.this.getResources().getColor(R.color.home_pressed)));

            return stateListDrawable;
        }
    }

    /**
     * A grid cell that holds several tiles in a horizontal row, with equal widths and 4dp
     * transparent gaps between them.
     */
    protected class CompositeMetroUIItem extends BaseMetroUIItem implements IMetroUIItem {

        private List<IMetroUIItem> items = new ArrayList<>();

        /**
         * A null or empty argument list leaves the cell empty; otherwise items keep argument
         * order, unlike addMetroUIItem, which prepends.
         */
        public CompositeMetroUIItem(IMetroUIItem ...items) {
            if (items != null && items.length > 0) {
                Collections.addAll(this.items, items);
            }
        }

        public List<IMetroUIItem> getItems() {
            return items;
        }

        public void addMetroUIItem(IMetroUIItem item) {
            // Inserting at index 0 makes the most recently added item the first tile in the row.
            this.items.add(0, item);
        }

        public void removeFirstItem() {
            // Removes the front item, which is the one most recently added by addMetroUIItem; on
            // an empty list ArrayList throws IndexOutOfBoundsException.
            this.items.remove(0);
        }

        @Override
        public View createView(ViewGroup parent) {
            LinearLayout root = new LinearLayout(HomeActivity.this.getContext());
            // The row gets the grid cell height. Each child's own grid height from its createView
            // is replaced by the weighted params passed to addView.
            this.setLayoutParamsInGridView(root);
            root.setOrientation(LinearLayout.HORIZONTAL);

            // Every child gets MATCH_PARENT width with weight 1, which gives equal widths; one
            // params object is shared by all children.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;

            for (int i = 0; i < items.size(); i++) {
                View view = items.get(i).createView(parent);
                root.addView(view, layoutParams);

                // A 4dp divider goes only between tiles, never after the last, so two items give
                // tile, gap, tile.
                if (i != items.size() - 1) {
                    ImageView divide = new ImageView(HomeActivity.this.getContext());
                    divide.setLayoutParams(new ViewGroup.LayoutParams(
                            DensityUtils.dip2px(HomeActivity.this.getContext(), 4),
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                    divide.setBackgroundResource(R.drawable.transparent);

                    root.addView(divide);
                }
            }

            return root;
        }
    }

    /**
     * getView ignores the recycled view and asks the item for a new view each time, so no view
     * state carries over between positions; the item id is simply the position.
     */
    protected class MetroUIGridAdapter extends BaseAdapter {

        private List<IMetroUIItem> metroUIItems;

        public MetroUIGridAdapter(List<IMetroUIItem> metroUIItems) {
            this.metroUIItems = metroUIItems;
        }

        @Override
        public int getCount() {
            return metroUIItems.size();
        }

        @Override
        public Object getItem(int position) {
            return metroUIItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            IMetroUIItem item = (IMetroUIItem) this.getItem(position);

            return item.createView(viewGroup);
        }
    }

    private class FindUpgradeAsyncTask extends GenericAsyncTask<Void, Upgrade> {

      @Override
      protected Upgrade runInBackground() throws Exception {
        // The upgrade lookup runs here, and its result goes to onComplete.
        return HomeActivity.this.settingManager.findUpgrade();
      }

      @Override
      protected void onComplete(final Upgrade result) {
        // A null result means no upgrade, and the update view keeps the state its layout defines.
        // Otherwise the view is shown and a click opens the upgrade dialog for that result.
        if (result != null) {
          View updateView = HomeActivity.this.findViewById(R.id.updateView);
          updateView.setVisibility(View.VISIBLE);
          updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              HomeActivity.this.showUpgradeDialog(result);
            }
          });
        }
      }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from either request rebuilds the grid; LoginActivity returns
        // RESULT_OK only when login succeeds.
        if (resultCode == RESULT_OK && (requestCode == REQ_LOGIN || requestCode == REQ_LOGOUT)) {
            this.buildMetroUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here refreshes counts and badges whenever the screen returns to the
        // foreground, including right after onCreate.
        this.buildMetroUI();
    }
}
