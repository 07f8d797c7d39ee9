/*
 * Builds two static lookup tables once, when the class loads. MODULES maps a module name such as
 * "COMERCIAL" to a fixed identifier string. QUERY_MODULES maps a query name to the identifier of
 * the module it belongs to, and it is filled by reading MODULES. So a query's value is the very
 * same string as its module's entry: for example, QUERY_MODULES.get("Pedido") equals
 * MODULES.get("COMERCIAL"). Both are plain HashMaps filled through instance initializer blocks,
 * and a name that is not present gives null from get.
 */
package com.lorredex.agent.types;

import java.util.Map;

/**
 * Holds only static fields, so callers use the class name directly and never need an instance.
 */
public class QueryModule {
	/**
	 * Mapa com a lista de modulos - Para pegar a chave, basta fazer QueryModule.MODULES.get("COMERCIAL")
	 */
	public static Map<String, String> MODULES = new java.util.HashMap<String, String>() {
		// HashMap is Serializable, so this anonymous subclass declares its own serialVersionUID to
		// keep its serialized form's version id fixed; the same holds for the second map below.
		private static final long serialVersionUID = 1L;

		{
			// This block runs inside the anonymous subclass's constructor, so all 26 entries are
			// in place before the map is assigned to MODULES. Keys are case-sensitive:
			// get("comercial") returns null, while get("COMERCIAL") returns its identifier.
			put("ACCOUNTING", "26dea999-c1c7-4497-b191-10973ba32512");
			put("ANALYTICS", "85c3918a-c87d-47ab-b718-3c90b54325d3");
			put("CEP_TIN", "19bd1668-85c4-4a97-ab63-05cbd4122a90");
			put("CEP_TOP", "72ad5732-3d86-4512-b3c4-8b0b31af1b84");
			put("COMERCIAL", "aa0f0855-3991-400a-a97c-5b541dfca3f0");
			put("DISTRIBUTION", "487aa077-1c31-44db-bb20-bc9dc75ec5ec");
			put("EDUCACIONAL", "b0613649-4f3a-4783-8928-a0ed98d66529");
			put("FINANCIAL", "c5005d04-b8f9-479a-9464-93aaeaec9503");
			put("GFE", "e588cec9-23e7-4e37-86cd-224f78778405");
			put("GPS", "21675fd7-5f99-453d-9f8f-4ac191c655e1");
			put("HEALTHCARE", "0ad39cb0-c74e-40d6-b991-8e8cbdd91edc");
			put("HR", "26bbd0f2-b578-4fc0-8b00-4e3c244bfaea");
			put("LEARNING", "0f3e3780-773a-48ac-a551-66878f0b2ce9");
			put("LEGAL", "9afb8f73-c79e-4a7e-9087-8d3ef9d0d05b");
			put("LOGISTICS", "e2051e32-a14c-447c-8831-6ab62eb1a857");
			put("MATERIALS", "b0594d26-3fab-4bea-bc3b-7ef81b7fb401");
			put("PLS", "afec5645-7434-48b0-8c28-880b19cf75e4");
			put("PMS", "d61263b9-a206-4167-b130-5b6a083723ef");
			put("PRODUCTION", "3638aad9-5a18-4567-b800-baef3e37630f");
			put("SERVICES", "601db856-74d7-47b4-aa54-fcd4bf7f9ae2");
			put("SHOPPING", "4a62e6cd-94a4-417b-bda8-a356e383d732");
			put("SUPPLY", "2b32e1f8-2723-41ff-a79d-4d75a9af6fbd");
			put("TMS", "e55b2d5a-b22a-48c6-9529-8067bd9b7eea");
			put("UNIVERSAL", "cea12e5a-d290-4198-991a-628047b075e9");
			put("WMS", "df83fe96-4238-4d9b-8bf7-1cfb55c4b5ae");
			// Some entries, such as CUSTOM, GFE and WMS, are not used by any query in
			// QUERY_MODULES, so their identifiers can only be reached through MODULES.
			put("CUSTOM", "511fc6db-580d-46f5-98c9-88fbdd9b588e");
		}
	};
	
	/**
	 * Mapa com a lista de queries de acordo com cada modulo
	 */
	public static Map<String, String> QUERY_MODULES = new java.util.HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			//MODULO COMERCIAL
			put("Devolucoes", MODULES.get("COMERCIAL"));
			// Every get here reads MODULES, which is already filled because static fields
			// initialize in textual order. If QUERY_MODULES were declared above MODULES, MODULES
			// would still be null and the first get would throw NullPointerException. Each module
			// key used in this block exists in MODULES, so no value stored here is null.
			put("NotaFiscal", MODULES.get("COMERCIAL"));
			put("Pedido", MODULES.get("COMERCIAL"));
			put("RegComercial", MODULES.get("COMERCIAL"));
			put("UnidadeMedidaItem", MODULES.get("COMERCIAL"));
			// This key is put again under FINANCIAL further down, and that later put replaces this
			// value.
			put("VendedorRepst", MODULES.get("COMERCIAL"));
			put("CondPgto", MODULES.get("COMERCIAL"));
			put("TES", MODULES.get("COMERCIAL"));
			put("CFOP", MODULES.get("COMERCIAL"));

			//MODULO CONTABILIDADE
			put("LancamentoContabil", MODULES.get("ACCOUNTING"));
			put("Contabilidade", MODULES.get("ACCOUNTING"));
			put("Orcado", MODULES.get("ACCOUNTING"));
			put("ContaContabil", MODULES.get("ACCOUNTING"));			
			put("ItemContabil", MODULES.get("ACCOUNTING"));
			put("ClasseValor", MODULES.get("ACCOUNTING"));

			//MODULO FINANCEIRO
			put("Pagamento", MODULES.get("FINANCIAL"));
			put("PagamentoCarteira", MODULES.get("FINANCIAL"));
			put("ReceberCarteira", MODULES.get("FINANCIAL"));
			put("Recebimento", MODULES.get("FINANCIAL"));
			put("EspecDoc", MODULES.get("FINANCIAL"));
			put("TpCarteira", MODULES.get("FINANCIAL"));
			put("NatFinanceira", MODULES.get("FINANCIAL"));
			// Because HashMap.put replaces the earlier mapping, VendedorRepst ends up with
			// FINANCIAL's identifier rather than COMERCIAL's, and the map still holds a single
			// entry for it.
			put("VendedorRepst", MODULES.get("FINANCIAL"));
			put("ModalCobranca", MODULES.get("FINANCIAL"));
			put("Banco", MODULES.get("FINANCIAL"));
						
			//MODULO JURIDICO
			put("AnaliseProcPedidos", MODULES.get("LEGAL"));
			put("AuditoriaDespesa", MODULES.get("LEGAL"));			
			put("AuditoriaGarantia", MODULES.get("LEGAL"));
			put("AuditoriaObjetos", MODULES.get("LEGAL"));
			put("AuditoriaProcessos", MODULES.get("LEGAL"));
			put("BeneficioEcon", MODULES.get("LEGAL"));
			put("ProcAbertosEncerrados", MODULES.get("LEGAL"));
			put("ProcAndamento", MODULES.get("LEGAL"));
			put("ProcessosValores", MODULES.get("LEGAL"));
			put("ProvisaoConsolidada", MODULES.get("LEGAL"));
			put("AssuntoJuridico", MODULES.get("LEGAL"));
			put("AreasJuridico", MODULES.get("LEGAL"));
			put("Comarca", MODULES.get("LEGAL"));
			put("TpDespesa", MODULES.get("LEGAL"));
			put("Marca", MODULES.get("LEGAL"));
			put("TpGarantia", MODULES.get("LEGAL"));
			put("FormaCorrecao", MODULES.get("LEGAL"));
			put("Prognostico", MODULES.get("LEGAL"));
			put("Decisao", MODULES.get("LEGAL"));
			put("BaseDecisao", MODULES.get("LEGAL"));
			put("FundamentosObjeto", MODULES.get("LEGAL"));
			put("SubArea", MODULES.get("LEGAL"));
			put("MotivEncerramento", MODULES.get("LEGAL"));
			put("Credenciado", MODULES.get("LEGAL"));
			put("TpAcao", MODULES.get("LEGAL"));
			put("ForoTribunal", MODULES.get("LEGAL"));
			put("VaraCamara", MODULES.get("LEGAL"));
			put("LocalTrabalho", MODULES.get("LEGAL"));
			put("Processos", MODULES.get("LEGAL"));
			put("ObjetoJuridico", MODULES.get("LEGAL"));
			put("PedJuridico", MODULES.get("LEGAL"));
			put("AuditoriaPedidos", MODULES.get("LEGAL"));
			put("AuditoriaCompGarantia", MODULES.get("LEGAL"));
			put("AuditoriaCont", MODULES.get("LEGAL"));
			
			//MODULO ESTOQUE ARMAZENS E ENDEREÇOS
			put("EstruturaFisica", MODULES.get("LOGISTICS"));
			put("TipoEstruturaFisica", MODULES.get("LOGISTICS"));
			put("MotBloqueioSaldo", MODULES.get("LOGISTICS"));
			put("OcupacaoArmazem", MODULES.get("LOGISTICS"));
			put("DispEstoqueItem", MODULES.get("LOGISTICS"));
			put("DispEstoqueItemLote", MODULES.get("LOGISTICS"));
			put("BlqSaldoItemLote", MODULES.get("LOGISTICS"));
			put("VolumeExpedicaoDocto", MODULES.get("LOGISTICS"));
			put("VolumeExpedicaoItem", MODULES.get("LOGISTICS"));
			put("CicloVidaExpedicao", MODULES.get("LOGISTICS"));
			put("CicloVidaRecebimento", MODULES.get("LOGISTICS"));			
			// Queries whose names end in GFE are stored with LOGISTICS's identifier, not with the
			// GFE entry of MODULES.
			put("CidadeGFE", MODULES.get("LOGISTICS"));
			put("EmitenteGFE", MODULES.get("LOGISTICS"));
			put("DocumentoCargaGFE", MODULES.get("LOGISTICS"));
			put("ItemDocumentoCargaGFE", MODULES.get("LOGISTICS"));
			put("OcorrenciaGFE", MODULES.get("LOGISTICS"));
			put("RateioFreteCalculadoGFE", MODULES.get("LOGISTICS"));
			put("RateioFreteConhecimentoGFE", MODULES.get("LOGISTICS"));
			put("RateioFreteContratoGFE", MODULES.get("LOGISTICS"));
			put("TrechoDocumentoCargaGFE", MODULES.get("LOGISTICS"));
			
			//MODULO COMPRAS
			put("Estoque", MODULES.get("MATERIALS"));
			put("Compras", MODULES.get("MATERIALS"));
			put("ComprasCarteira", MODULES.get("MATERIALS"));
			put("ComprasDevolucao", MODULES.get("MATERIALS"));
			put("ComprasRecebimento", MODULES.get("MATERIALS"));
			put("Comprador", MODULES.get("MATERIALS"));
			put("Transportadora", MODULES.get("MATERIALS"));
			put("SituacaoCompra", MODULES.get("MATERIALS"));
			// Transportadora was already put with this same value a few lines above, so this call
			// leaves both the map's content and its size unchanged.
			put("Transportadora", MODULES.get("MATERIALS"));			

			//MODULO PRODUCAO
			put("ProdCart", MODULES.get("PRODUCTION"));
			put("ProdReal", MODULES.get("PRODUCTION"));
			put("FamiliaMaterial", MODULES.get("PRODUCTION"));
			put("FamiliaComercial", MODULES.get("PRODUCTION"));
			put("Deposito", MODULES.get("PRODUCTION"));
			
			//MODULO FOLHA
			put("Funcionarios", MODULES.get("HR"));
			put("Turno", MODULES.get("HR"));
			put("Departamentos", MODULES.get("HR"));
			put("Cargo", MODULES.get("HR"));
			put("Funcao", MODULES.get("HR"));
			put("TipoAusencias", MODULES.get("HR"));
			put("CatFunc", MODULES.get("HR"));
			put("EstCivl", MODULES.get("HR"));
			put("Grinrai", MODULES.get("HR"));
			put("RoteirosCalculo", MODULES.get("HR"));
			put("HistSalarial", MODULES.get("HR"));
			put("Verbas", MODULES.get("HR"));
			put("FuncProcessos", MODULES.get("HR"));
			put("Periodos", MODULES.get("HR"));
			put("Eventos", MODULES.get("HR"));
			put("Afastados", MODULES.get("HR"));
			put("AtrasosPonto", MODULES.get("HR"));
			put("FaltasPonto", MODULES.get("HR"));
			put("BancoDeHoras", MODULES.get("HR"));
			put("DescFerias", MODULES.get("HR"));
			put("ProvFerias", MODULES.get("HR"));
			put("BaseFerias", MODULES.get("HR"));
			put("DescFolha", MODULES.get("HR"));
			put("BaseFolha", MODULES.get("HR"));
			put("ProvFolha", MODULES.get("HR"));
			put("HrTrabPonto", MODULES.get("HR"));
			put("HeTrabPonto", MODULES.get("HR"));
			put("Ativos", MODULES.get("HR"));
			put("Admitidos", MODULES.get("HR"));
			put("Demitidos", MODULES.get("HR"));
			put("DsFer2", MODULES.get("HR"));
			put("DsFerINSS", MODULES.get("HR"));
			put("DsFer1", MODULES.get("HR"));

			//MODULO SERVICOS			
			put("Contrato", MODULES.get("SERVICES"));
			put("ContratoVendedor", MODULES.get("SERVICES"));
			put("RegistroCusto", MODULES.get("SERVICES"));
			put("PostoFuncionario", MODULES.get("SERVICES"));
			// Lookups must match the key exactly, hyphen included; "AtendimentoAlocacao" would
			// return null.
			put("Atendimento-Alocacao", MODULES.get("SERVICES"));
			put("Atendimento-Ausencia", MODULES.get("SERVICES"));
			put("Atendente", MODULES.get("SERVICES"));
			put("Calendario", MODULES.get("SERVICES"));
			put("Escala", MODULES.get("SERVICES"));
			put("LocaldeAtendimento", MODULES.get("SERVICES"));
			put("Oportunidade", MODULES.get("SERVICES"));
			put("Proposta", MODULES.get("SERVICES"));
			put("RHOrcamento", MODULES.get("SERVICES"));
			put("TipodeContrato", MODULES.get("SERVICES"));
			put("MotivoManutencao", MODULES.get("SERVICES"));
			put("SituacaoContrato", MODULES.get("SERVICES"));
			put("Segmento", MODULES.get("SERVICES"));

			//MODULO TMS			
			put("TMSTipoDoc.Transporte", MODULES.get("TMS"));
			put("TMSNegociacaoTransporte", MODULES.get("TMS"));
			put("TMSTipoTransporte", MODULES.get("TMS"));
			put("TMSComponenteFrete", MODULES.get("TMS"));
			put("TMSServicoNegociacaoTransp.", MODULES.get("TMS"));
			put("TMSStatusIndenizacao", MODULES.get("TMS"));
			put("TMSRamoSeguro", MODULES.get("TMS"));
			put("TMSVeiculos", MODULES.get("TMS"));
			put("TMSRegiaoTransporte", MODULES.get("TMS"));
			put("TMSTipoOcorrenciaTransporte", MODULES.get("TMS"));
			put("TMSServicos-SERMTS", MODULES.get("TMS"));
			put("TMSOcorrenciasTransporte", MODULES.get("TMS"));
			put("TMSOciosidadeVeiculo", MODULES.get("TMS"));
			put("TMSPerformanceEntrega", MODULES.get("TMS"));
			put("TMSTabelaOcorrencia", MODULES.get("TMS"));
			put("TMSMovimentacaoCarga", MODULES.get("TMS"));
			put("TMSIndenizacaoTransporte", MODULES.get("TMS"));
			put("TMSViagens", MODULES.get("TMS"));
			put("TMSRespons\u00e1velOcorrencia", MODULES.get("TMS"));
			put("TMSReceitaTransporte", MODULES.get("TMS"));
			
			//MODULO UNIVERSAL
			put("CentroCusto", MODULES.get("UNIVERSAL"));
			put("Cliente", MODULES.get("UNIVERSAL"));
			put("Cotacao", MODULES.get("UNIVERSAL"));
			put("Empresa", MODULES.get("UNIVERSAL"));
			put("Filial", MODULES.get("UNIVERSAL"));
			// Fornecedor is grouped with the universal queries but stores FINANCIAL's identifier,
			// so callers get the FINANCIAL module for it; GrpFornecedor below does the same.
			put("Fornecedor", MODULES.get("FINANCIAL"));
			put("GrupoCliente", MODULES.get("UNIVERSAL"));
			put("GrupoEstoque", MODULES.get("UNIVERSAL"));
			put("GrpFornecedor", MODULES.get("FINANCIAL"));
			put("Item", MODULES.get("UNIVERSAL"));
			put("Moeda", MODULES.get("UNIVERSAL"));		
			// After this last put, every query name listed in this block resolves to one of the
			// eleven module identifiers it reads from MODULES.
			put("Regiao", MODULES.get("UNIVERSAL"));
		}
	};		
}
