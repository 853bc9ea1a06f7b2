/*
 * Linkify transform filter that replaces every matched link text with the single URL given at
 * construction, so each match links to the same address.
 */
package app.ui.other;

import android.text.util.Linkify;

import java.util.regex.Matcher;

import net.velnebex.passport.android.fragment.other.AgreementFragment;

public class AgreementLinkFilter implements Linkify.TransformFilter {
	public final String url;

    public AgreementLinkFilter(AgreementFragment fragment, String u) {
        url = u;
	}

	@Override
	public String transformUrl(Matcher match, String u) {
		return url;
	}
}
