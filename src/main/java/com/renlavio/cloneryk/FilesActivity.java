/*
 * Shows the recorded videos and images held in the application-wide FilesList of GlobalValue, and
 * lets the user open, share, rename, delete and sort them. SetFilesList is the hub: it rebuilds
 * shownFiles as filtered and sorted copies of the global entries, resizes the list, and refreshes the
 * storage summary and the bottom-bar buttons. Check marks live on the global entries, not on the
 * copies, so every change to a selection goes through checkItem or the global list and is followed
 * by SetFilesList or a manual refresh of the buttons. A long press enters multi-select mode, which
 * shows a bottom bar of actions that end by saving the list and leaving the mode.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesActivity extends BaseActivity{

    Toolbar toolbar;
    Menu filebrowsermenu;
    /**
     * Three rows of sort labels, one per sort type; the popup shows row iSortType, so each row
     * differs only in the entry for that row's own type.
     */
    String[][] sortlist;
    /**
     * When true, a row tap toggles its check instead of opening the file, and rows show a checkbox
     * in place of the share and arrow icons.
     */
    boolean iMutiSelectMode=false;
    /**
     * Filter used by SetFilesList: 0 keeps every file, 1 keeps type 0 (opened as video), 2 keeps
     * type 1 (opened as image); starts at 1.
     */
    int iCurMode=1;
    /**
     * Index into sortlist rows and the sort switch: 1 sorts by size, 2 by name, and 0 keeps the
     * order of the global list.
     */
    int iSortType=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        // Built here rather than in a field initializer because getString needs the activity's
        // resources, which exist only once onCreate runs.
        sortlist=new String[][] {{getString(R.string.time_1), getString(R.string.size),getString(R.string.name)},{getString(R.string.time),getString(R.string.size_1),getString(R.string.name)},{getString(R.string.time),getString(R.string.size),getString(R.string.name_1)}};
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.recorded_files);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the standard back arrow white with SRC_ATOP so it shows on the toolbar; the tinted
        // drawable replaces the default up indicator.
        Drawable upArrow = ContextCompat.getDrawable(FilesActivity.this,R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);


        listview1 = (ListView) findViewById(R.id.listView1);
        // The adapter and shownFiles are the same list object, so SetFilesList must clear and refill
        // shownFiles in place and never reassign it.
        filesadapter =new FilesAdapter(FilesActivity.this, getFiles());
        listview1.setAdapter(filesadapter);
        listview1.setCacheColorHint(0);
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Files file;
                if(iMutiSelectMode==false) {
                    // Position indexes the filtered and sorted shownFiles, not the global list, so
                    // the tapped row maps to the right file after any sort.
                    file = shownFiles.get(position);
                    if(FileUtils.checkFilePathExists(file.getPath()+file.getName())) {
                        // startActivity throws when no installed app handles the intent; the catch
                        // turns that into a toast naming the missing player or viewer.
                        try {
                            if (file.getType() == 0) {
                                File mediaFile = new File(file.getPath() +file.getName());
                                Intent player = new Intent(Intent.ACTION_VIEW);
                                player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                player.putExtra("oneshot", 0);
                                player.putExtra("configchange", 0);
                                Uri uri = Uri.fromFile(mediaFile);
                                player.setDataAndType(uri, "video/*");
                                startActivity(player);
                            } else {
                                File mediaFile = new File(file.getPath() + file.getName());
                                Intent imageview = new Intent(Intent.ACTION_VIEW);
                                imageview.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                imageview.putExtra("oneshot", 0);
                                imageview.putExtra("configchange", 0);
                                Uri uri = Uri.fromFile(mediaFile);
                                imageview.setDataAndType(uri, "image/*");
                                startActivity(imageview);
                            }
                        } catch (Exception e) {
                            if (file.getType() == 0)
                                showToast(getString(R.string.have_no_player));
                            else
                                showToast(getString(R.string.have_no_imageviewer));
                        }
                    } else {
                        showToast(getString(R.string.cannot_find_midia_file));
                    }
                } else {
                    file = shownFiles.get(position);
                    // The copy in shownFiles carries the check state taken at the last rebuild;
                    // checkItem writes the flipped value to the global entry, and SetFilesList
                    // rebuilds the copies so the row shows it.
                    if(file.getCheck())
                        checkItem(file,false);
                    else
                        checkItem(file,true);
                    SetFilesList();
                }
            }
        });

        listview1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Entering multi-select clears every old check first, so a selection left over
                // after the back key is not carried into the new one.
                if(iMutiSelectMode==false) {
                    PopButtonBar(true);
                    for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
                        Files file= ((GlobalValue) getApplication()).FilesList.get(i);
                        file.setCheck(false);
                    }
                    iMutiSelectMode=true;
                    filesadapter.notifyDataSetChanged();
                    SetFilesList();
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also open the file.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called before the rebuild so the list shown on return reflects whatever
        // Utils.AdjustFileListSize does to the global list.
        Utils.AdjustFileListSize((GlobalValue)getApplication());
        SetFilesList();
    }

    /**
     * Leaves multi-select without clearing the check flags; they stay on the global entries until
     * the next long press or cancel.
     */
    public void onBackPressed(){
        if(iMutiSelectMode) {
            iMutiSelectMode=false;
            PopButtonBar(false);
            filesadapter.notifyDataSetChanged();
        } else
            finish();
    }

    /**
     * Converts density-independent pixels to pixels with the display metrics, for example 16 dp at
     * density 2.0 gives 32 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    ArrayList<Files> shownFiles;
    private FilesAdapter filesadapter;
    private ListView listview1;

    /**
     * Creates the list that the adapter keeps for its whole life; it is only ever refilled, never
     * replaced.
     */
    private ArrayList<Files> getFiles() {
        shownFiles = new ArrayList<Files>();
        return shownFiles;
    }

    /**
     * Rebuilds the visible list and refreshes everything that depends on the selection or on
     * storage. Without external storage it only empties the list and shows a message.
     */
    private void SetFilesList(){
        if (!FileUtils.hasSdcard()) {
            shownFiles.clear();
            filesadapter.notifyDataSetChanged();
            ((TextView)findViewById(R.id.storage)).setText(R.string.no_sd_card);
        } else {
            long filesize=0;
            shownFiles.clear();
            // Each row is a fresh copy of a global entry, so sorting and filtering shownFiles never
            // reorders or drops entries in the shared list.
            for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
                Files copy=new Files();
                copy.setCheck(((GlobalValue) getApplication()).FilesList.get(i).getCheck());
                copy.setLength(((GlobalValue) getApplication()).FilesList.get(i).getLength());
                copy.setName(((GlobalValue) getApplication()).FilesList.get(i).getName());
                copy.setPath(((GlobalValue) getApplication()).FilesList.get(i).getPath());
                // The thumbnail directory is set on every copy, so the adapter reads thumbnails
                // from one folder under external storage whatever the global entry holds.
                copy.setThumbPath(Environment.getExternalStorageDirectory() + "/RenlaVio/thumb/");
                copy.setSize(((GlobalValue) getApplication()).FilesList.get(i).getSize());
                copy.setType(((GlobalValue) getApplication()).FilesList.get(i).getType());
                copy.setUuid(((GlobalValue) getApplication()).FilesList.get(i).getUuid());

                // The size total is summed over every global file, before the mode filter, so it
                // counts videos and images alike.
                filesize+=((GlobalValue) getApplication()).FilesList.get(i).getSize();
                if(iCurMode==0)
                    shownFiles.add(copy);
                if(iCurMode==1&&copy.getType()==0)
                    shownFiles.add(copy);
                if(iCurMode==2&&copy.getType()==1)
                    shownFiles.add(copy);
            }
            // Sorting happens after filtering and before measuring; sort type 0 has no case and
            // keeps the order of the global list.
            switch (iSortType) {
                case 1:
                    Collections.sort(shownFiles, new FilesActivity.SortBySize());
                    break;
                case 2:
                    Collections.sort(shownFiles, new FilesActivity.SortByName());
                    break;
            }
            // Measures every row and sets the list's height to their sum, so the list is as tall
            // as its content. For example, 3 rows of 120 px with a 2 px divider give 360 + 2 × 2 =
            // 364 px.
            int totalHeight = 0;
            for (int i = 0; i < filesadapter.getCount(); i++) {
                // Passing null forces a newly inflated row, so its height is measured without a
                // recycled view.
                View listItem = filesadapter.getView(i, null, listview1);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listview1.getLayoutParams();
            params.height = totalHeight + (listview1.getDividerHeight() * (filesadapter.getCount() - 1));
            listview1.setLayoutParams(params);

            filesadapter.notifyDataSetChanged();

            // Bytes to a readable string, for example 1,572,864 bytes is at least 1,048,576 and
            // gives "1.50 MB".
            String filesizeStr="";
            if (filesize < 1048576) {
                filesizeStr = String.format("%.2f KB", (float) filesize / 1024);
            } else if (filesize >= 1048576 && filesize < 1024 * 1024 * 1024) {
                filesizeStr = String.format("%.2f MB", (float) filesize / (1024 * 1024));
            } else if (filesize >= 1024 * 1024 * 1024) {
                filesizeStr = String.format("%.2f GB", (float) filesize / (1024 * 1024 * 1024));
            }

            String remainspaceStr="";
            // These thresholds sit one unit above the file-size block: a value below 1024 prints
            // unchanged with KB, and 2048 prints as "2.00 MB".
            long remainspace=FileUtils.getFreeDiskSpace();
            if (remainspace < 1024) {
                remainspaceStr = String.format("%.2f KB", (float) remainspace);
            } else if (remainspace >= 1024 && remainspace < 1024 * 1024) {
                remainspaceStr = String.format("%.2f MB", (float) remainspace / 1024);
            } else if (remainspace >= 1024 * 1024) {
                remainspaceStr = String.format("%.2f GB", (float) remainspace / (1024 * 1024));
            }

            String totalspaceStr="";
            long totalspace=FileUtils.getTotalDiskSpace();
            if (totalspace < 1024) {
                totalspaceStr = String.format("%.2f KB", (float) totalspace);
            } else if (totalspace >= 1024 && totalspace < 1024 * 1024) {
                totalspaceStr = String.format("%.2f MB", (float) totalspace / 1024);
            } else if (totalspace >= 1024 * 1024) {
                totalspaceStr = String.format("%.2f GB", (float) totalspace / (1024 * 1024));
            }
            String TipInfo ="Files : %d ,   Size : %s ,   Free : %s ,   Total : %s";
            // The file count is the size of the whole global list, not of the filtered list shown.
            TipInfo=String.format(TipInfo, ((GlobalValue) getApplication()).FilesList.size(),filesizeStr ,remainspaceStr ,totalspaceStr);

            ((TextView)findViewById(R.id.storage)).setText(TipInfo);

            // Used percentage is (total − free) × 100 / total in integer math, for example total
            // 1000 and free 250 give 75. When the two are equal the division is skipped and the
            // bar shows 100.
            if(totalspace-remainspace!=0) {
                ((NumberProgressBar) findViewById(R.id.totalprogress)).setProgress((int) ((totalspace - remainspace) * 100 / totalspace));
                ((TextView)findViewById(R.id.percent)).setText((int) ((totalspace - remainspace) * 100 / totalspace) + "%");
            } else {
                ((NumberProgressBar) findViewById(R.id.totalprogress)).setProgress(100);
                ((TextView)findViewById(R.id.percent)).setText("100%");
            }

            // Rename needs exactly one checked file and delete needs at least one; both counts run
            // over the whole global list, not only the files shown.
            if(checkedCount()==1)
                ((ImageButton)findViewById(R.id.rename)).setEnabled(true);
            else
                ((ImageButton) findViewById(R.id.rename)).setEnabled(false);
            if(checkedCount()>0)
                ((ImageButton) findViewById(R.id.delete)).setEnabled(true);
            else
                ((ImageButton) findViewById(R.id.delete)).setEnabled(false);

            // Called for its side effect of switching the select-all icon to match the current
            // selection.
            isAllChecked();
        }
    }

    /**
     * Slides the bottom action bar in when iflag is true and out when it is false.
     */
    private void PopButtonBar(boolean iflag){
        if (iflag==false) {
            // Hiding runs only when the bar is not already gone, so a repeat call does not play
            // the exit animation again.
            if(((RelativeLayout)findViewById(R.id.buttombarlayout)).getVisibility()!=View.GONE) {
                Animation animation1 = AnimationUtils.loadAnimation(FilesActivity.this, R.anim.push_bot_out);
                animation1.setDuration(500);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    // The bar becomes GONE only when the slide-out ends, so it stays visible while
                    // it animates away.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((RelativeLayout) findViewById(R.id.buttombarlayout)).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ((RelativeLayout)findViewById(R.id.buttombarlayout)).startAnimation(animation1);
            }
        } else {
            MyLog.i("eMPIA", "full false!!!");
            Animation animation1 = AnimationUtils.loadAnimation(FilesActivity.this, R.anim.push_top_in);
            animation1.setDuration(200);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((RelativeLayout) findViewById(R.id.buttombarlayout)).setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ((RelativeLayout)findViewById(R.id.buttombarlayout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.buttombarlayout)).startAnimation(animation1);
        }
    }

    /**
     * Leaves multi-select and clears every check on the global list; the copies in shownFiles keep
     * their old flags until the next rebuild.
     */
    public void onCancelClicked(View v){
        iMutiSelectMode=false;
        PopButtonBar(false);
        filesadapter.notifyDataSetChanged();
        for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
            Files file= ((GlobalValue) getApplication()).FilesList.get(i);
            file.setCheck(false);
        }
    }

    /**
     * True when every global file that matches the current mode is checked, and also when none
     * match, such as in mode 0 or with an empty list. It sets the select-all icon to match the
     * result.
     */
    public boolean isAllChecked() {
        for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++) {
            Files file= ((GlobalValue) getApplication()).FilesList.get(i);
            if(file.getCheck()==false&&isSameType(file)) {
                ((ImageButton) findViewById(R.id.selectall)).setImageResource(R.drawable.btn_style_checkall);
                return false;
            }
        }
        ((ImageButton)findViewById(R.id.selectall)).setImageResource(R.drawable.btn_style_uncheckall);
        return true;
    }

    /**
     * Toggles the selection: if all files of the current mode are checked it unchecks them,
     * otherwise it checks them all. Files of the other mode keep their state.
     */
    public void onSelectAllClicked(View v){
        if(isAllChecked()) {
            for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
                Files file= ((GlobalValue) getApplication()).FilesList.get(i);
                if(isSameType(file))
                    file.setCheck(false);
            }
        } else {
            for (int i = 0; i < ((GlobalValue) getApplication()).FilesList.size(); i++) {
                Files file = ((GlobalValue) getApplication()).FilesList.get(i);
                if (isSameType(file))
                    file.setCheck(true);
            }
        }
        if(checkedCount()==1)
            ((ImageButton)findViewById(R.id.rename)).setEnabled(true);
        else
            ((ImageButton)findViewById(R.id.rename)).setEnabled(false);
        if(checkedCount()>0)
            ((ImageButton)findViewById(R.id.delete)).setEnabled(true);
        else
            ((ImageButton)findViewById(R.id.delete)).setEnabled(false);
        SetFilesList();
    }

    /**
     * Renames the first checked file in global-list order, which can differ from the order shown
     * after sorting; nothing happens when no file is checked.
     */
    public void onChangeNameClicked(View v){
        int i=0;
        for(i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
            Files file= ((GlobalValue) getApplication()).FilesList.get(i);
            if(file.getCheck())
                break;
        }

        if(i<((GlobalValue)getApplication()).FilesList.size()) {
            final Files file = ((GlobalValue) getApplication()).FilesList.get(i);
            Utils.StartEditer(getString(R.string.change_file_name), file.getName(), FilesActivity.this, new Utils.ResultCallBack2() {
                // Runs only when the editor returns iflag true. The file is renamed on disk first,
                // then the global entry gets the new name and the list is saved and rebuilt.
                public void callback(boolean iflag, String text) {
                    if (iflag == true) {
                        FileUtils.reNamePath(file.getPath() + file.getName(), file.getPath() + text);
                        file.setName(text);
                        Utils.SaveFileList((GlobalValue) getApplication(), FilesActivity.this);
                        SetFilesList();
                        iMutiSelectMode = false;
                        PopButtonBar(false);
                    }
                }
            });
        }
    }

    /**
     * Deletes every checked file and its PNG thumbnail, removes their entries, then saves and
     * rebuilds the list.
     */
    public void onDeleteClicked(View v){
        int i=0;
        while(i<((GlobalValue) getApplication()).FilesList.size()){
            Files file= ((GlobalValue)getApplication()).FilesList.get(i);
            if(file.getCheck()){
                FileUtils.deleteFile(file.getPath()+file.getName());
                FileUtils.deleteFile(Environment.getExternalStorageDirectory() + "/RenlaVio/thumb/"+file.getName()+".png");
                ((GlobalValue) getApplication()).FilesList.remove(i);
                // The index is not advanced after a removal, because the next entry has moved into
                // slot i. For example, with [A✓, B✓, C] both A and B are removed at index 0 and C
                // is then kept.
                continue;
            }
            i++;
        }
        Utils.SaveFileList((GlobalValue)getApplication(), this);
        SetFilesList();
        iMutiSelectMode=false;
        PopButtonBar(false);
    }

    /**
     * Returns the number of checked files in the whole global list, not a flag; callers compare it
     * with 1 for rename and with 0 for delete.
     */
    private int checkedCount(){
        int totalnum=0;
        for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
            Files file= ((GlobalValue) getApplication()).FilesList.get(i);
            if(file.getCheck())
                totalnum++;
        }
        return totalnum;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filebrower, menu);
        // Keeps the inflated menu in a field so other code in this class can reach its items
        // later.
        filebrowsermenu=menu;
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean iflag=false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                iflag=true;
                break;
            case R.id.sort:
                // The popup lists the label row for the current sort type; the index it returns
                // becomes the new sort type and the list is re-sorted.
                showPopupMenu(sortlist[iSortType], new ResultCallBack3() {
                    @Override
                    public void callback(int selectTypeItem) {
                        iSortType=selectTypeItem;
                        SetFilesList();
                    }
                });
        }
        // Only the home case sets iflag, so the sort item still goes through the superclass
        // handler after showing the popup.
        return iflag ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Binds rows from the shared shownFiles; row positions map directly to that list.
     */
    public class FilesAdapter extends BaseAdapter {

        private ArrayList<Files> list = new ArrayList<Files>();
        private Context context;

        public FilesAdapter(Context context, ArrayList<Files> list) {
            this.context = context;
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the holder in the tag, and rebinds text, thumbnail,
         * visibility and listeners every time, because a recycled row still carries the last
         * file's values.
         */
        public View getView(final int position, View convertView,ViewGroup parent){
            final Files item = list.get(position);
            H h;
            if (convertView == null) {
                h = new H();
                convertView = LayoutInflater.from(context).inflate(R.layout.files, parent, false);
                h.thumbimage = (ImageView) convertView.findViewById(R.id.thumbimage);
                h.filename = (TextView) convertView.findViewById(R.id.filename);
                h.filetime = (TextView) convertView.findViewById(R.id.filetime);
                h.filesize = (TextView) convertView.findViewById(R.id.filesize);
                h.right = (ImageView) convertView.findViewById(R.id.right);
                h.share = (ImageButton) convertView.findViewById(R.id.share);
                h.enabled = (CheckBox) convertView.findViewById(R.id.enabled);

                convertView.setTag(h);
            } else {
                h = (H) convertView.getTag();
            }

            h.filename.setText(item.getName());

            String filesizeStr="";
            long filesize=item.getSize();
            // Same byte formatting as the summary; a size of 1024⁴ bytes or more matches no branch
            // and leaves the size text empty.
            if (filesize < 1048576) {
                filesizeStr = String.format("%.2f KB", (float) filesize / 1024);
            } else if (filesize >= 1048576 && filesize < 1024 * 1024 * 1024) {
                filesizeStr = String.format("%.2f MB", (float) filesize / (1024 * 1024));
            } else if (filesize >= 1024 * 1024 * 1024 && filesize < (long) 1024 * 1024 * 1024 * 1024) {
                filesizeStr = String.format("%.2f GB", (float) filesize / (1024 * 1024 * 1024));
            }

            if(item.getType()==0) {
                String filelengStr = Utils.SecondToTimeString(item.getLength());
                h.filetime.setText(filelengStr);
                // A failed thumbnail load is ignored, so the row keeps whatever image its recycled
                // view last showed.
                try {
                    Bitmap bitmap = FileUtils.GetThumbpic(item.getThumbPath() + item.getName(),item.getPath() + item.getName());
                    h.thumbimage.setImageBitmap(bitmap);
                }catch(Exception e){

                }
            } else {
                try {
                    h.filetime.setText("");
                    final Bitmap bitmap = FileUtils.GetThumbpic(item.getThumbPath() + item.getName(),item.getPath() + item.getName());
                    h.thumbimage.setImageBitmap(bitmap);
                }catch(Exception e){

                }

            }

            h.filesize.setText(filesizeStr);
            if(iMutiSelectMode==false) {
                h.enabled.setVisibility(View.INVISIBLE);
                h.right.setVisibility(View.VISIBLE);
                h.share.setVisibility(View.VISIBLE);
            } else {
                h.enabled.setVisibility(View.VISIBLE);
                h.right.setVisibility(View.INVISIBLE);
                h.share.setVisibility(View.INVISIBLE);
            }
            // Check state comes from the copy made at the last rebuild, which is why every check
            // change is written back to the global list.
            h.enabled.setOnCheckedChangeListener(null);
            h.enabled.setChecked(item.getCheck());
            h.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean check) {
                    // The captured position looks up the current shownFiles entry; checkItem then
                    // marks the matching global entry by name.
                    Files current = shownFiles.get(position);
                    checkItem(current,check);

                    isAllChecked();
                    if(checkedCount()==1)
                        ((ImageButton)findViewById(R.id.rename)).setEnabled(true);
                    else
                        ((ImageButton)findViewById(R.id.rename)).setEnabled(false);
                    if(checkedCount()>0)
                        ((ImageButton)findViewById(R.id.delete)).setEnabled(true);
                    else
                        ((ImageButton)findViewById(R.id.delete)).setEnabled(false);
                }
            });

            h.share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Names without ".mp4" are shared as images and all others as video; the
                    // chooser lets the user pick the target app.
                    if(item.getName().indexOf(".mp4")<0) {
                        Intent share_intent = new Intent();
                        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                        File file = new File(item.getPath() + item.getName());
                        Uri u = Uri.fromFile(file);
                        share_intent.putExtra(Intent.EXTRA_STREAM, u);//附加数据u
                        share_intent.setType("image/*");//设置分享内容的类型

                        startActivity(Intent.createChooser(share_intent, getString(R.string.share_file_to)));
                    } else {
                        Intent share_intent = new Intent();
                        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                        File file = new File(item.getPath() + item.getName());
                        Uri u = Uri.fromFile(file);
                        share_intent.putExtra(Intent.EXTRA_STREAM, u);//附加数据u
                        share_intent.setType("video/*");//设置分享内容的类型

                        startActivity(Intent.createChooser(share_intent, getString(R.string.share_file_to)));
                    }
                }
            });

            return convertView;
        }

        /**
         * View holder that caches the row's child views so findViewById runs only when a row is
         * first inflated.
         */
        class H {
            ImageView thumbimage;
            TextView filename;
            TextView filetime;
            TextView filesize;
            ImageView right;
            ImageButton share;
            CheckBox enabled;
        }
    }

    /**
     * Matches by file name, not by the type field: mode 1 accepts names containing ".mp4" and mode
     * 2 accepts the rest. Since && binds tighter than ||, each mode pairs with its own test, and
     * mode 0 always gives false.
     */
    public boolean isSameType(Files item){
        if(item.getName().indexOf(".mp4")>=0&&iCurMode==1||item.getName().indexOf(".mp4")<0&&iCurMode==2)
            return true;
        else
            return false;
    }

    public void onVideoFileClicked(View v){
        iCurMode=1;
        SetFilesList();
    }

    public void onImageFileClicked(View v){
        iCurMode=2;
        SetFilesList();
    }

    /**
     * Sets the check on every global entry whose name equals target's, so files sharing one name are
     * checked or cleared together.
     */
    public void checkItem(Files target,boolean iflag){
        for(int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++){
            Files file= ((GlobalValue) getApplication()).FilesList.get(i);
            if(file.getName().equals(target.getName())){
                file.setCheck(iflag);
            }
        }
    }

    class SortByName implements Comparator {
        public int compare(Object o1, Object o2) {
            //name
            Files s1 = (Files) o1;
            Files s2 = (Files) o2;
            // String.compareTo orders by UTF-16 code units, so uppercase letters sort before
            // lowercase ones.
            return s1.getName().compareTo(s2.getName());	//升序
        }
    }

    class SortBySize implements Comparator {
        public int compare(Object o1, Object o2) {
            Files s1 = (Files) o1;
            Files s2 = (Files) o2;
            // The arguments are swapped, so larger files come first; Long.compare avoids the
            // overflow that subtracting two longs could cause.
            return Long.compare(s2.getSize(), s1.getSize());	//降序
        }
    }
}
