package org.nordania.android.activity.details;

import org.nordania.model.BibTex;

// SKELETON: to be written (issue 4)
public class ShowPublicationDetailsActivity extends AbstractPostDetailsActivity<BibTex> {
}
