/*
 * MyBatis Generator plugin that, for each introspected table, adds two methods to the generated
 * mapper interface and matching statements to its mapper XML. clientGenerated declares
 * findAllCount returning int, and findAll, which takes a Map<String,Object> and returns a List of
 * the table's base record type. sqlMapDocumentGenerated emits a sql fragment holding
 * property/column maps, a rownum-windowed select for findAll and a count select. The two callbacks
 * share only the statement ids, which must equal the method names for MyBatis to bind them.
 * findAll reads a "page" entry from the map for from, to, sortName and sortOrder.
 */
package com.galrelin.mybatis.generator.plugin;

import java.util.List;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.Interface;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;

/**
 * MyBatis generator plugin that adds Oracle rownum based pagination
 * (findAll) and a row count (findAllCount) to the generated mappers.
 */
public class OraclePaginationPlugin extends PluginAdapter {

	/**
	 * The plugin needs no configuration, so it is always valid.
	 */
	public boolean validate(List<String> warnings) {
		return true;
	}
	/**
	 * Adds the findAllCount and findAll methods and their imports to the mapper interface.
	 */
	public boolean clientGenerated(Interface interfaze,
			TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
		// Both imports are needed because the findAll signature built below uses List and Map.
		interfaze.addImportedType(FullyQualifiedJavaType.getNewListInstance());
		interfaze.addImportedType(FullyQualifiedJavaType.getNewMapInstance());

		// add findAllCount() Method
		Method findAllCountMethod = new Method();
		findAllCountMethod.setName("findAllCount");
		// With no parameters it counts the whole table, matching the unconditioned count statement
		// emitted in the XML.
		findAllCountMethod.setReturnType(FullyQualifiedJavaType.getIntInstance());
		interfaze.addMethod(findAllCountMethod);

		// add findAll() Method
		Method findAllMethod = new Method();
		findAllMethod.setName("findAll");

		FullyQualifiedJavaType returnType = FullyQualifiedJavaType.getNewListInstance();
		// The record type is the generated model class, so findAll results line up with the base
		// result map used in the XML.
		FullyQualifiedJavaType baseRecordType = new FullyQualifiedJavaType(introspectedTable.getBaseRecordType());  
		returnType.addTypeArgument(baseRecordType);
		findAllMethod.setReturnType(returnType);

		FullyQualifiedJavaType parmsType = FullyQualifiedJavaType.getNewMapInstance();  
		parmsType.addTypeArgument(FullyQualifiedJavaType.getStringInstance()); 
		parmsType.addTypeArgument(FullyQualifiedJavaType.getObjectInstance());  
		// As the single unannotated parameter, this map becomes the statement's parameter object,
		// so the XML reads page.* directly rather than parms.page.
		findAllMethod.addParameter(new Parameter(parmsType, "parms"));

		interfaze.addMethod(findAllMethod);

		return true;
	}

	/**
	 * Adds the column mapping sql fragment and the paginated findAll and findAllCount statements to the mapper XML.
	 */
	@Override
	public boolean sqlMapDocumentGenerated(Document document,
			IntrospectedTable introspectedTable) {

		XmlElement parentElement = document.getRootElement(); 

		StringBuffer strColumnbuff=new StringBuffer();
		StringBuffer strJavaProBuff=new StringBuffer();

		List<IntrospectedColumn> columns = introspectedTable.getAllColumns();
		// Each column adds one entry to two quoted key:value lists, one per direction; a property
		// studentId on column student_id gives 'studentId':'student_id', and
		// 'student_id':'studentId'.
		for (IntrospectedColumn introspectedColumn : columns ) { 
			strColumnbuff.append("'");
			strColumnbuff.append(introspectedColumn.getJavaProperty()); 
			strColumnbuff.append("'");
			strColumnbuff.append(":");
			strColumnbuff.append("'");
			strColumnbuff.append(introspectedColumn.getActualColumnName());
			strColumnbuff.append("'");
			strColumnbuff.append(",");

			strJavaProBuff.append("'");
			strJavaProBuff.append(introspectedColumn.getActualColumnName());
			strJavaProBuff.append("'");
			strJavaProBuff.append(":");
			strJavaProBuff.append("'");
			strJavaProBuff.append(introspectedColumn.getJavaProperty()); 
			strJavaProBuff.append("'");
			strJavaProBuff.append(",");
		}

		// drop the trailing comma
		String field=strColumnbuff.toString() ;
		String javap=strJavaProBuff.toString();
		// This assumes at least one column; with none the length is 0 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		field=field.substring(0,field.length()-1 );
		javap=javap.substring(0,javap.length()-1 );

		//<sql id="sqlfileders">
		XmlElement sqlfiledersElement = new XmlElement("sql");
		sqlfiledersElement.addAttribute(new Attribute("id", "sqlfileders"));
		// the generated comment lets a later run's XML merge replace the element instead of repeating it
		context.getCommentGenerator().addComment(sqlfiledersElement);

		//<bind name="fileders" value="#{'studentId':'student_id'}" />
		XmlElement fileders = new XmlElement("bind");
		fileders.addAttribute(new Attribute("name", "fileders"));
		// Wrapped in #{...} the text is an OGNL map literal, so fileders evaluates to a Map that
		// can be indexed by property name.
		fileders.addAttribute(new Attribute("value", "#{"+field+"}"));

		sqlfiledersElement.addElement(fileders);

		//<bind name="javapropertys" value="#{'student_id':'studentId'}" /> 
		XmlElement javapropertys = new XmlElement("bind");
		javapropertys.addAttribute(new Attribute("name", "javapropertys"));
		javapropertys.addAttribute(new Attribute("value", "#{"+javap+"}")); 
		 
		sqlfiledersElement.addElement(javapropertys);
		// The fragment is appended before findAll, which pulls it in by the refid sqlfileders.
		parentElement.addElement(sqlfiledersElement);

		//findAll
		XmlElement findAllElement = new XmlElement("select");
		findAllElement.addAttribute(new Attribute("id", "findAll"));
		findAllElement.addAttribute(new Attribute("resultMap", introspectedTable.getBaseResultMapId()));
		findAllElement.addAttribute(new Attribute("parameterType", "java.util.Map"));
		context.getCommentGenerator().addComment(findAllElement);
		//add textElement
		findAllElement.addElement(new TextElement("<![CDATA["));
		// The query nests three levels: the inner select lists the base columns with optional
		// ordering, the middle numbers rows as "numbers" and keeps rownum < to, and the outer
		// keeps numbers >= from; from=11, to=21 returns rows 11 to 20.
		findAllElement.addElement(new TextElement("\t select x.* from ("));
		findAllElement.addElement(new TextElement("\t\t select z.*, rownum numbers from ("));
		findAllElement.addElement(new TextElement("]]>"));
		findAllElement.addElement(new TextElement("select"));
		XmlElement include = new XmlElement("include");
		include.addAttribute(new Attribute("refid", introspectedTable.getBaseColumnListId()));
		findAllElement.addElement(include);
		findAllElement.addElement(new TextElement("from "));
		findAllElement.addElement(new TextElement(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime()));

		XmlElement order=new XmlElement("if");
		// Without a sortName no order by is emitted and Oracle returns rows in no guaranteed
		// order.
		order.addAttribute(new Attribute("test", "page.sortName != null"));

		XmlElement  includesqlfileders= new XmlElement("include");
		includesqlfileders.addAttribute(new Attribute("refid", "sqlfileders"));
		// Including the fragment inside the if defines the fileders bind in this statement so the
		// lookup below can use it.
		order.addElement(includesqlfileders);

		// map the requested property name to its column name
		XmlElement  orderbind= new XmlElement("bind");
		orderbind.addAttribute(new Attribute("name", "orderfield"));
		// For sortName studentId this yields student_id, and ${orderfield} pastes it in verbatim
		// as order by student_id.
		orderbind.addAttribute(new Attribute("value", "#this.fileders[page.sortName]"));
		order.addElement(orderbind);
		order.addElement(new TextElement(" order by ${orderfield}"));

		// only the fixed keyword reaches the SQL, never the raw sort order
		XmlElement sortDesc = new XmlElement("if");
		// equalsIgnoreCase accepts DESC or desc; any other value, including asc, leaves the
		// default ascending order.
		sortDesc.addAttribute(new Attribute("test", "page.sortOrder != null and page.sortOrder.equalsIgnoreCase('desc')"));
		sortDesc.addElement(new TextElement(" desc"));
		order.addElement(sortDesc);

		findAllElement.addElement(order);
		// The CDATA keeps the < operator from being parsed as XML; the upper bound is exclusive.
		findAllElement.addElement(new TextElement("<![CDATA[ ) z where rownum < ]]>"));
		findAllElement.addElement(new TextElement("#{page.to}"));
		findAllElement.addElement(new TextElement("<![CDATA[ ) x where x.numbers >= ]]>"));
		// Both bounds use #{} so they are sent as JDBC parameters rather than spliced into the SQL
		// text.
		findAllElement.addElement(new TextElement("#{page.from}"));

		parentElement.addElement(findAllElement);

		//findAllCount
		XmlElement findAllCount = new XmlElement("select");
		findAllCount.addAttribute(new Attribute("id", "findAllCount"));
		findAllCount.addAttribute(new Attribute("resultType", "java.lang.Integer"));
		context.getCommentGenerator().addComment(findAllCount);
		// The count ignores page entirely, giving the total needed to compute page counts
		// alongside findAll.
		findAllCount.addElement(new TextElement("select count(1) from  "+introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime()));
		parentElement.addElement(findAllCount);

		// Returning the adapter's result keeps the document in the generated output.
		return super.sqlMapDocumentGenerated(document, introspectedTable);
	}
}
