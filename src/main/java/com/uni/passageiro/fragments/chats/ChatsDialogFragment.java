/*
 * Shows a chat dialog for the current request: it loads the message list from the network into a
 * ChatsRVAdapter and lets the user send new messages. The adapter and helpers are built in
 * onCreate, views are looked up in onCreateView, and onViewCreated wires them together and starts
 * the first load. setDriverId should be called before a message is sent, because driverId is
 * passed as the receiver and is 0 until then. setItems and setChat push chats from outside
 * straight into the adapter. The swipe-refresh spinner shows both while the list is reloading and
 * while a send is in progress.
 */
package com.uni.passageiro.fragments.chats;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.uni.passageiro.R;
import com.uni.passageiro.models.Chat;
import com.uni.passageiro.models.ChatsResponse;
import com.uni.passageiro.utils.NetworkRequester;
import com.uni.passageiro.utils.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatsDialogFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private ChatsRVAdapter adapter;

    private ArrayList<Chat> items = new ArrayList<>();

    private TextView closeBtn;

    private EditText messageET;
    private Button sendBtn;

    private PreferenceHelper preference;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NetworkRequester networkRequester;
    /**
     * Receiver id for outgoing messages and for the local copy of each sent chat.
     */
    private int driverId;

    private Handler handler = new Handler();

    private boolean msgSent = false;
    /**
     * Format for the timestamp sent with each message; the adapter parses message_time with the
     * same pattern, so the two must stay the same.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public ChatsDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.chatDialogTheme);

        // The adapter is created before any view exists, so setChat can be used once onCreate has
        // run. The adapter reads the user id from preferences when it is built.
        adapter = new ChatsRVAdapter(getActivity());
        networkRequester = new NetworkRequester(getActivity());
        preference = new PreferenceHelper(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing happens in onResume, when the dialog window exists. For example, a 1080x1920
        // display gives a 1026x1248 dialog.
        Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        getDialog().getWindow().setLayout((int)(width*0.95), (int) (height*0.65));
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the looked-up views are
        // used later in onViewCreated.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_chats, container, false);
        recyclerView = view.findViewById(R.id.chatsRV);
        closeBtn = view.findViewById(R.id.closeTV);
        messageET = view.findViewById(R.id.messageET);
        sendBtn = view.findViewById(R.id.sendBtn);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);

        return view;
    }

    /**
     * Fetches chats for the request id stored in preferences and replaces the adapter's whole list
     * with them. The response's status flag decides between showing the list and toasting its
     * error text.
     */
    public void getData(){
        networkRequester.getChats(preference.getRequestId(), new NetworkRequester.RequestListener<ChatsResponse>() {
            @Override
            public void onRequestSuccess(ChatsResponse data) {
                // The reply can arrive after the fragment has left its activity; returning here
                // keeps the callback from touching views and toasts with no activity.
                if (getActivity() == null)
                    return;

                // Stops the spinner that the caller turned on before calling getData.
                swipeRefreshLayout.setRefreshing(false);

                if (data.status){
                    adapter.addNewChats(data.data);
                } else {
                    if (!TextUtils.isEmpty(data.error)) {
                        Toast.makeText(getActivity(), data.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onRequestError(Throwable error, int statusCode) {
                swipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
            }
        });
    }

    /**
     * Replaces both the held copy and the adapter's list, so items must be non-null.
     */
    public void setItems(ArrayList<Chat> items){
        this.items.clear();
        this.items.addAll(items);

        adapter.addNewChats(items);
    }

    public void setDriverId(int driverId){
        this.driverId = driverId;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest, last chats at the bottom of the view.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setProgressViewOffset(true, 30, 200);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is emptied before reloading, so the old chats vanish while the spinner
                // shows.
                swipeRefreshLayout.setRefreshing(true);
                if (adapter != null)
                    adapter.clearData();
                getData();
            }
        });
        // The first load starts as soon as the view is created, with the spinner on.
        swipeRefreshLayout.setRefreshing(true);
        getData();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Runs after every layout pass, so loads, appends and window resizes all end scrolled to
        // the newest chat. The listener is never removed.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                System.out.println("onGlobal Layout msg sent -> "+msgSent);
                if (adapter.getItemCount() > 0)
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                msgSent = true;

                // Taps with an empty field send nothing.
                if (!TextUtils.isEmpty(messageET.getText())){
                    String userId = preference.getUserId();
                    int requestId = preference.getRequestId();

                    swipeRefreshLayout.setRefreshing(true);
                    // Send stays disabled until the request answers, so one tap cannot send the
                    // same text twice.
                    sendBtn.setEnabled(false);

                    // The device clock at send time is used both for the server request and for
                    // the chat added locally.
                    String sentDateTime = sdf.format(new Date());
                    final String sentMessage = messageET.getText().toString();
                    networkRequester.sendChatMessage(sentMessage,sentDateTime, driverId, userId, requestId, new NetworkRequester.RequestListener<Object>() {
                        @Override
                        public void onRequestSuccess(Object data) {
                            System.out.println("Send chats response : "+data);

                            if (getActivity() == null)
                                return;

                            sendBtn.setEnabled(true);
                            swipeRefreshLayout.setRefreshing(false);
                            // Appends the text that was sent and takes only it out of the field,
                            // so text typed while the request was running stays.
                            if (messageET.getText().toString().startsWith(sentMessage))
                                messageET.getText().delete(0, sentMessage.length());
                            // The sent chat is appended locally instead of reloading the list. The
                            // sender id is parsed from the stored user id string; if that string
                            // is not numeric, parsing throws and the chat is not added, even
                            // though the send succeeded.
                            try {
                                Chat chat = new Chat();
                                chat.receiver = driverId;
                                if (!TextUtils.isEmpty(userId))
                                    chat.sender = Integer.parseInt(userId);
                                chat.message = sentMessage;
                                chat.message_time = sentDateTime;
                                if (adapter != null)
                                    adapter.appendNewChat(chat);
                            } catch (NumberFormatException e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRequestError(Throwable error, int statusCode) {
                            // Send is re-enabled so the user can retry; the text stays in the
                            // field.
                            error.printStackTrace();
                            sendBtn.setEnabled(true);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends one chat that arrives from outside the dialog.
     */
    public void setChat(Chat chat){
        if (adapter != null)
            adapter.appendNewChat(chat);
    }
}
