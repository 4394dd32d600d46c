/*
 * Per-id switches for native ad parts (title, description, main image, icon), all on by default.
 */
package com.prinono.callfree.modules.entity;

public class NativePolicyEntity {

    public String id;
    public boolean title_enable = true;
    public boolean description_enable = true;
    public boolean main_image_enable = true;
    public boolean icon_image_enable = true;
}
