package sh.lilith.lilithchat;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServer;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.pages.chat.ChatPageLauncher;
import sh.lilith.lilithchat.pages.command.AtGroupMemberPage;
import sh.lilith.lilithchat.pojo.GroupMember;
import sh.lilith.lilithchat.pojo.UserInfo;
import sh.lilith.lilithchat.sdk.SdkState;

/**
 * The README's start: does the host game's part under Robolectric and prints what the chat UI
 * shows. Run it with ./build.sh -Dtest=HostGameExample (the test command leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class HostGameExample {
    @Test
    public void run() throws Exception {
        ChatServer server = ChatServer.start(0, ChatServer.DEFAULT_DATA);
        try {
            // the host sets the SDK up: its context, the chat server, the signed-in user, a language
            SdkState.getInstance().setup(RuntimeEnvironment.getApplication(), server.getAddress(), new UserInfo(1, "Alice"));
            SdkState.getInstance().setLanguage("en");

            // and opens the chat UI on a conversation
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("nav_to_lilith_chat_ui_bundle", ChatPageLauncher.groupChat(100, "Dragon Guild"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

            final ListView messages = (ListView) activity.findViewById(R.id.lilithchat_sdk_lv_messages);
            TestHost.waitFor(() -> messages.getCount() > 0);
            System.out.println("== " + ((Toolbar) activity.findViewById(R.id.lilithchat_sdk_toolbar)).getTitle());
            for (int i = 0; i < messages.getCount(); i++) {
                System.out.println(messages.getItemAtPosition(i));
            }

            // the other pages show over it in the same way
            AtGroupMemberPage page = AtGroupMemberPage.newInstance(activity, 100, 5);
            page.setSelectListener(new AtGroupMemberPage.ItemSelectListener() {
                @Override
                public void onSelectGroupMember(GroupMember member, int confirmAction) {
                    System.out.println("picked @" + member.nickname);
                }

                @Override
                public void onSelectAtAll() {
                    System.out.println("picked @all");
                }
            });
            page.show(true);
            final ListView members = (ListView) page.findViewById(R.id.lilithchat_sdk_lv_group_member_list);
            TestHost.waitFor(() -> members.getCount() > 0);
            System.out.println("== mention someone:" + (members.getHeaderViewsCount() > 0 ? " @all," : ""));
            for (int i = members.getHeaderViewsCount(); i < members.getCount(); i++) {
                GroupMember member = (GroupMember) members.getItemAtPosition(i);
                System.out.println(member.letter + "  " + member.nickname);
            }
            members.performItemClick(null, members.getHeaderViewsCount(), 0);
        } finally {
            server.stop();
        }
    }
}
