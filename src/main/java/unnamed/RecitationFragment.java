/*
 * Binds the Recitation tab's button to QuranPlayer. Its icon follows the static onChange listener,
 * and a tap stops whatever sounds or starts a new play through this fragment's player. Opening the
 * view autostarts playback as the settings say; destroying it clears the listener and stops any
 * recitation.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.allevia.hamma.R;

/**
 * The Recitation tab: one button that stops the recitation that sounds, or plays when none does; its
 * icon shows whether one sounds, whoever started or stopped it.
 */
public class RecitationFragment extends Fragment {
    private QuranPlayer player;
    private ImageView playButton;

    public static RecitationFragment newInstance() {
        return new RecitationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recitation, container, false);
        playButton = view.findViewById(R.id.recitation_play);
        playButton.setOnClickListener(v -> {
            // This checks the shared state, not this player, so a recitation started elsewhere is
            // stopped too.
            if (QuranPlayer.isSounding()) {
                player.release();
            } else {
                player.play(getActivity());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        player = new QuranPlayer();
        // The listener is set before start, so an autostart already updates the icon; there is one
        // listener for the whole app, so this replaces any other.
        QuranPlayer.setOnChange(() -> showPlaying(QuranPlayer.isSounding()));
        showPlaying(player.start(getActivity()));
    }

    @Override
    public void onDestroyView() {
        QuranPlayer.setOnChange(null);
        player.release();
        super.onDestroyView();
    }

    private void showPlaying(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.ic_pause_black_18dp : R.drawable.ic_play_arrow_black_18dp);
    }
}
