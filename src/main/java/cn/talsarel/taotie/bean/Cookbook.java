/*
 * Serializable value holder made of one int id, ten String fields and two boolean flags, each
 * reached through a getter and setter that store and return it unchanged. The full constructor
 * fills the id and nine strings, leaving type_name null and both flags false until their setters
 * run. The no-argument constructor leaves every field at its default, with caipu_id 0. Getter and
 * setter names follow no single pattern (getCaipu_caixi beside setCaipuCaixi, setCaipu_steps
 * beside getCaipuSteps), so callers must use them exactly as written.
 */
package cn.talsarel.taotie.bean;

import java.io.Serializable;

public class Cookbook implements Serializable {

    /**
     * Fixed serialization version; changing it makes data serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int caipu_id;
    private String caipu_caixi;
    private String caipu_intro;
    private String caipu_name;
    private String caipu_steps;
    private String caipu_tags;
    private String fuliao;
    private String pic_url;
    private String zhuliao;
    private String fav_time;

    /**
     * Not taken by the full constructor, so it stays null until setTypeName is called.
     */
    private String type_name;

    /**
     * Neither constructor sets this flag or isAddCookOrder, so a freshly built instance reports
     * false for both until their setters run.
     */
    private boolean isCollect;

    private boolean isAddCookOrder;

    public Cookbook() {

    }

    public Cookbook(int caipu_id, String caipu_caixi, String caipu_intro, String caipu_name, String caipu_steps,
		    String caipu_tags, String fuliao, String pic_url, String zhuliao, String fav_time) {
	super();
	this.caipu_id = caipu_id;
	this.caipu_caixi = caipu_caixi;
	this.caipu_intro = caipu_intro;
	this.caipu_name = caipu_name;
	this.caipu_steps = caipu_steps;
	this.caipu_tags = caipu_tags;
	this.fuliao = fuliao;
	this.pic_url = pic_url;
	this.zhuliao = zhuliao;
	this.fav_time = fav_time;
    }

    public int getCaipuId() {
	return caipu_id;
    }

    public void setCaipuId(int caipuId) {
	this.caipu_id = caipuId;
    }

    public String getCaipu_caixi() {
	return caipu_caixi;
    }

    public void setCaipuCaixi(String caipuCaixi) {
	this.caipu_caixi = caipuCaixi;
    }

    public String getCaipuIntro() {
	return caipu_intro;
    }

    public void setCaipuIntro(String caipuIntro) {
	this.caipu_intro = caipuIntro;
    }

    public String getCaipuName() {
	return caipu_name;
    }

    public void setCaipuName(String caipuName) {
	this.caipu_name = caipuName;
    }

    public String getCaipuSteps() {
	return caipu_steps;
    }

    public void setCaipu_steps(String caipuSteps) {
	this.caipu_steps = caipuSteps;
    }

    public String getCaipuTags() {
	return caipu_tags;
    }

    public void setCaipuTags(String caipuTags) {
	this.caipu_tags = caipuTags;
    }

    public String getFuliao() {
	return fuliao;
    }

    public void setFuliao(String fuliao) {
	this.fuliao = fuliao;
    }

    public String getPicUrl() {
	return pic_url;
    }

    public void setPic_url(String picUrl) {
	this.pic_url = picUrl;
    }

    public String getZhuliao() {
	return zhuliao;
    }

    public void setZhuliao(String zhuliao) {
	this.zhuliao = zhuliao;
    }

    public String getFavTime() {
        return fav_time;
    }

    public void setFavTime(String fav_time) {
        this.fav_time = fav_time;
    }

    public boolean isCollect() {
	return isCollect;
    }

    public void setCollect(boolean isCollect) {
	this.isCollect = isCollect;
    }

    public String getTypeName() {
        return type_name;
    }

    public void setTypeName(String type_name) {
        this.type_name = type_name;
    }

    public boolean isAddCookOrder() {
	return isAddCookOrder;
    }

    public void setAddCookOrder(boolean isAddCookOrder) {
	this.isAddCookOrder = isAddCookOrder;
    }
    
}
