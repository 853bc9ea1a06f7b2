/*
 * Displays the terms of service and the personal-information policy, with their text read from app
 * assets and selected phrases turned into links. onViewCreated calls setupAgreementText. It loads
 * four asset texts whose names come from string resources. It then builds ordered keyword-to-URL
 * maps from parallel resource arrays, filling in the environment domain placeholders, and
 * linkifies both body texts. If reading fails, an error dialog is shown and the fragment pops
 * itself off the back stack; the link touch handling is attached in both cases.
 */
package net.velnebex.passport.android.fragment.other;

import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.other.AgreementLinkFilter;
import app.util.AssetTextReader;
import app.link.LinkTouchMethod;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

/**
 * 規約表示画面。
 */
public class AgreementFragment extends MujiBaseFragment {



    @Override
    public void onPortraitReady() {

        // レイアウト設定
        hideActionBar();

        setActionBarTitle( getString( R.string.tos_title ) );

        // タイトルの文字サイズ
        TextView textView = (TextView)getActivity().findViewById(R.id.actionbar_main_title);
        // getDimension returns pixels, hence the COMPLEX_UNIT_PX unit, so the resource's dp or sp
        // value is not scaled a second time.
        textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_huge) );

        showBackButton();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the root's XML layout params are not applied against the
        // container.
        return getActivity().getLayoutInflater().inflate(R.layout.settings_agreement, null);
    }

    /**
     * Any of the four asset reads can throw IOException; the link setup and the final visibility
     * change then do not run, so the root keeps the visibility set in its layout.
     */
    public final void setupAgreementText(View view) throws IOException {
        TextView termsTitle = (TextView)view.findViewById(R.id.terms_of_service_title);
        termsTitle.setText( AssetTextReader.readAssetText(getActivity().getApplicationContext(),
                getString(R.string.terms_of_service_title)) );

        TextView terms = (TextView)view.findViewById(R.id.terms_of_service);
        terms.setText( AssetTextReader.readAssetText(getActivity().getApplicationContext(),
                getString(R.string.terms_of_service)) );

        TextView hominPersonalInformationTitle = (TextView)view.findViewById(R.id.handling_of_personal_information_title);
        hominPersonalInformationTitle.setText( AssetTextReader.readAssetText(getActivity().getApplicationContext(),
                getString(R.string.handling_of_personal_information_title)) );

        TextView hominPersonalInformation = (TextView)view.findViewById(R.id.handling_of_personal_information);
        hominPersonalInformation.setText( AssetTextReader.readAssetText(getActivity().getApplicationContext(),
                getString(R.string.handling_of_personal_information)) );

        // 利用規約のリンク
        String [] tosKeys = getResources().getStringArray(R.array.terms_link_map_keys);
        String [] tosUrls = getResources().getStringArray(R.array.terms_link_map_values);
        // LinkedHashMap keeps resource order for the linkify pass; a repeated key keeps its first
        // position but takes the last URL.
        Map<String, String> termsMap = new LinkedHashMap<>();
        for(int i = 0; i < tosKeys.length; i++) {
            if (tosKeys[i] != null   && !tosKeys[i].isEmpty()
                    && tosUrls[i] != null && !tosUrls[i].isEmpty() ) {
                String url = tosUrls[i].replace
                        ("%_ENV_CORPORATE_DOMAIN_%"
                                , getString(R.string.url_corporate_domain)
                        )
                        .replace
                                ("%_ENV_GCM_MNG_DOMAIN_%"
                                        , getString(R.string.url_gcm_mng_domain)
                                );
                termsMap.put(tosKeys[i], url);
            }
        }

        String [] personalKeys = getResources().getStringArray(R.array.personal_link_map_keys);
        String [] personalUrls = getResources().getStringArray(R.array.personal_link_map_values);
        Map<String, String> personalMap = new LinkedHashMap<>();
        for(int i = 0; i < personalKeys.length; i++) {
            if (personalKeys[i] != null   && !personalKeys[i].isEmpty()
                    && personalUrls[i] != null && !personalUrls[i].isEmpty() ) {
                String url = personalUrls[i].replace
                        ("%_ENV_CORPORATE_DOMAIN_%"
                                , getString(R.string.url_corporate_domain)
                        )
                        .replace
                                ("%_ENV_GCM_MNG_DOMAIN_%"
                                        , getString(R.string.url_gcm_mng_domain)
                                );
                personalMap.put(personalKeys[i], url);
            }
        }

        for (Map.Entry<String, String> entry : termsMap.entrySet()) {
            // Each key is compiled as a regular expression, so regex metacharacters in a key
            // change what it matches.
            Pattern pattern = Pattern.compile(entry.getKey());
            String url = entry.getValue();

            // Linkify takes url as the scheme prefix and passes each match through
            // AgreementLinkFilter, the transform filter, to build the final link target.
            Linkify.addLinks(terms, pattern, url, null, new AgreementLinkFilter(this, url));
        }


        for (Map.Entry<String, String> entry : personalMap.entrySet()) {
            Pattern pattern = Pattern.compile(entry.getKey());
            String url = entry.getValue();

            Linkify.addLinks(hominPersonalInformation, pattern, url, null, new AgreementLinkFilter(this, url));
        }

        // 表示
        view.findViewById(R.id.agreement_view_root).setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // 全文表示
            setupAgreementText(view);
        } catch (IOException e) {
            String m = getResources().getString(R.string.api_error_message_failed);
            // The error dialog is shown before the pop, through the same fragment manager.
            AlertDialogFragment.createMessageOnly(m).showDialog(getFragmentManager());

            if(getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }

        TextView terms = (TextView)view.findViewById(R.id.terms_of_service);
        TextView personalInformation = (TextView)view.findViewById(R.id.handling_of_personal_information);
        // One LinkTouchMethod instance, with its listener field set, serves both text views.
        LinkTouchMethod linkTouchMethod = new LinkTouchMethod();
        LinkTouchMethod.OnLinkClickListener listener = new LinkTouchMethod.OnLinkClickListener() {
        };
        linkTouchMethod.listener = listener;


        terms.setMovementMethod(linkTouchMethod);
        personalInformation.setMovementMethod(linkTouchMethod);
    }
}
