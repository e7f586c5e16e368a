/*
 * Shows chats in a RecyclerView, choosing the sent or received layout for each row. The choice
 * compares the chat's sender with the user id read from preferences when the adapter is built. The
 * adapter owns its list: addNewChats replaces it, appendNewChat adds to the end, and clearData
 * empties it, each followed by a notify call so rows are redrawn. Each row's time is the stored
 * timestamp shown as a short, locale-styled time.
 */
package com.uni.passageiro.fragments.chats;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uni.passageiro.R;
import com.uni.passageiro.models.Chat;
import com.uni.passageiro.utils.PreferenceHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatsRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private PreferenceHelper preference;

    private ArrayList<Chat> items = new ArrayList<>();

    private int VIEW_TYPE_SENT = 0;
    private int VIEW_TYPE_RECEIVE = 1;

    /**
     * Stays 0 when no user id is stored; a stored id that is not numeric makes the constructor
     * throw.
     */
    private int userId;
    private final String TAG = ChatsRVAdapter.class.getSimpleName();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public ChatsRVAdapter(Context context){
        this.mContext = context;
        preference = new PreferenceHelper(context);

        String userId = preference.getUserId();
        if (!TextUtils.isEmpty(userId))
            this.userId = Integer.parseInt(userId);


    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list fall back to the received type.
        if (position < items.size() && items.get(position).sender == userId)
            return VIEW_TYPE_SENT;
        else
            return VIEW_TYPE_RECEIVE;
    }

    public void addNewChats(ArrayList<Chat> chats){
        // A null list leaves the current chats unchanged instead of clearing them.
        if (chats == null)
            return;
        items.clear();
        items.addAll(chats);
        notifyDataSetChanged();
    }

    public void appendNewChat(Chat chat){
        items.add(chat);
        // Only the new last row is reported, so rows already shown are not rebound.
        notifyItemInserted(items.size()-1);
    }

    public void appendNewChat(ArrayList<Chat> chats){
        items.addAll(chats);
        notifyDataSetChanged();
        notifyItemInserted(items.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // Any type other than received gets the sent layout.
        if (i == VIEW_TYPE_RECEIVE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_chat_received, viewGroup, false);
            return new ChatsReceiverRV(view);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_chat_sent, viewGroup, false);
        return new ChatsSenderRV(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        //get formatted date
        String dateString = "";
        try {
            String messageTime = items.get(i).message_time;
            if (!TextUtils.isEmpty(messageTime)){
                Date date = sdf.parse(messageTime);
                dateString = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            }
        } catch (ParseException e){
            e.printStackTrace();
        }

        // Both holder types fill the same two fields; only the inflated layout differs.
        if (viewHolder instanceof ChatsReceiverRV){
            ChatsReceiverRV view = (ChatsReceiverRV) viewHolder;
            view.message.setText(items.get(i).message);
            view.time.setText(dateString);

        }else if (viewHolder instanceof ChatsSenderRV){
            ChatsSenderRV view = (ChatsSenderRV) viewHolder;
            view.message.setText(items.get(i).message);
            view.time.setText(dateString);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called on pull-to-refresh before chats are fetched again.
     */
    public void clearData(){
        items.clear();
        notifyDataSetChanged();
    }

    class ChatsSenderRV extends RecyclerView.ViewHolder{

        private TextView message;
        private TextView time;

        public ChatsSenderRV(View itemView) {
            super(itemView);

            message = itemView.findViewById(R.id.senderMsgTV);
            time = itemView.findViewById(R.id.timeTV);
        }
    }

    class ChatsReceiverRV extends RecyclerView.ViewHolder{

        private TextView message;
        private TextView time;

        public ChatsReceiverRV(View itemView) {
            super(itemView);

            message = itemView.findViewById(R.id.senderMsgTV);
            time = itemView.findViewById(R.id.timeTV);
        }
    }

    /**
     * Returns the number of chats, the same as getItemCount.
     */
    public int getLastItem(){
        if (items.size() == 0)
            return 0;
        return items.size();
    }

}
