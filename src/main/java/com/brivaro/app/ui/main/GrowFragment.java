/*
 * Builds the growth-tools menu as a vertical list of tappable cards, each opening a native screen
 * or a dashboard web page. onViewCreated reads the staff flag from Session and decides which
 * entries to add. add inflates one card and appends it, so cards appear in the order they are
 * added.
 */
package com.brivaro.app.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivaro.app.R;
import com.brivaro.app.Session;
import com.brivaro.app.ui.CardActivity;
import com.brivaro.app.ui.PostsActivity;
import com.brivaro.app.ui.ReviewQrActivity;
import com.brivaro.app.ui.WebActivity;
import com.brivaro.app.ui.WhatsAppActivity;

/** Growth tools: WhatsApp, review QR, business card, posts and dashboard pages. */
public class GrowFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grow, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        LinearLayout list = v.findViewById(R.id.growList);

        // Staff's menu is scoped to review QR, the business card and posts.
        boolean staff = new Session(requireContext()).isStaff();

        // Only non-staff get the WhatsApp entry, which leads the list.
        if (!staff) {
            add(list, R.drawable.ic_chat, R.string.grow_whatsapp, R.string.grow_whatsapp_sub,
                x -> startActivity(new Intent(requireContext(), WhatsAppActivity.class)));
        }
        add(list, R.drawable.ic_qr, R.string.grow_review, R.string.grow_review_sub,
            x -> startActivity(new Intent(requireContext(), ReviewQrActivity.class)));
        add(list, R.drawable.ic_card, R.string.grow_card, R.string.grow_card_sub,
            x -> startActivity(new Intent(requireContext(), CardActivity.class)));
        add(list, R.drawable.ic_image, R.string.grow_posts, R.string.grow_posts_sub,
            x -> startActivity(new Intent(requireContext(), PostsActivity.class)));
        // Staff stop after posts. The three remaining entries open dashboard pages by relative
        // path through WebActivity.openMagic, titled with the entry's own string.
        if (staff) return;
        add(list, R.drawable.ic_chat, R.string.grow_chatbot, R.string.grow_chatbot_sub,
            x -> WebActivity.openMagic(requireActivity(), "dashboard/chatbot.php",
                getString(R.string.grow_chatbot)));
        add(list, R.drawable.ic_people, R.string.grow_contacts, R.string.grow_contacts_sub,
            x -> WebActivity.openMagic(requireActivity(), "dashboard/contacts.php",
                getString(R.string.grow_contacts)));
        add(list, R.drawable.ic_wallet, R.string.grow_billing, R.string.grow_billing_sub,
            x -> WebActivity.openMagic(requireActivity(), "dashboard/billing.php",
                getString(R.string.grow_billing)));
    }

    private void add(LinearLayout list, int icon, int title, int sub, View.OnClickListener click) {
        // The list is passed only for layout parameters; attachToRoot is false, so the card is
        // appended explicitly at the end of this method.
        View card = LayoutInflater.from(requireContext()).inflate(R.layout.item_grow, list, false);
        ((ImageView) card.findViewById(R.id.imgGrow)).setImageResource(icon);
        ((TextView) card.findViewById(R.id.txtGrowTitle)).setText(title);
        ((TextView) card.findViewById(R.id.txtGrowSub)).setText(sub);
        card.setOnClickListener(click);
        list.addView(card);
    }
}
