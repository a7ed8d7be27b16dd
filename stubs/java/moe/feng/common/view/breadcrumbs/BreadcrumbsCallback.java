package moe.feng.common.view.breadcrumbs;

/**
 * Stand-in for BreadcrumbsView's callback (not served).
 */
public interface BreadcrumbsCallback<T> {
    void onItemClick(BreadcrumbsView view, int position);

    void onItemChange(BreadcrumbsView view, int parentPosition, T nextItem);
}
