package moe.feng.common.view.breadcrumbs.model;

/**
 * Stand-in for BreadcrumbsView's BreadcrumbItem (not served): the project names it only as the
 * callback's type argument.
 */
public abstract class BreadcrumbItem implements IBreadcrumbItem<String> {
}
